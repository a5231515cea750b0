package kqml;

import java.util.Date;

/*
    This class is simply a skeleton to hold the information that a
    message has previously timed out
*/
public class TimedOutMessage {
	private Date 	timedOutDate;
	
	/**
	 * The creation time is taken as the moment the message timed out.
	 */
	public TimedOutMessage() {
		this.timedOutDate=new Date();
	}
	
	public Date getTimedOutDateTime() {
		return this.timedOutDate;
	}
}
