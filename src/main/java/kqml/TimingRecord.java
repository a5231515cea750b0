/*
 * Records the start and stop times of one message's read and write phases, keyed by its KQML
 * message id. The constructor fills one phase, completeTimingRecord fills the other and derives
 * the gap between them, and sendTiming then tells a timings agent both durations and that gap. A
 * static down time stops sends for a retry period after the timings agent fails.
 */
package kqml;

import java.util.Date;

/*
   This class keeps track of the internal timing events.  The timing events
   are collected during the waiting period and in the message processing
   period.  completeTimingRecord() provides the date.
*/
class TimingRecord {

    protected static final int  READ  = 1,
                                WRITE = 2;
    /**
     * Retry period in milliseconds: 5 * 1000 = 5000.
     */
    protected static final int TRY_AGAIN_PERIOD = 5 * 1000;

    protected static final String TELL = "tell";
    protected static final String TIMINGS_AGENT = "KQML-TiMinGs-AgeNT";

    /**
     * Shared by all records: the time of the last failed send, or null while sends may be tried.
     */
    private static Date timingsAgentDown = null;
    private static boolean timingsAgentHasBeenUp;

    private String      desc,
                        kqmlMsgId;
    private long        miscElapsed;
    private Date        readStart,
                        readStop,
                        writeStart,
                        writeStop;

    private int         type;

    /**
     * Type must be READ or WRITE, else this throws; the other phase's dates stay null until
     * completeTimingRecord fills them.
     */
    TimingRecord(String kqmlMsgId, int type, Date start, Date stop)
                                                throws TimingRecordException {

        this.kqmlMsgId = kqmlMsgId;
        this.type      = type;

        if (type == READ) {
            readStart  = start;
            readStop   = stop;
        }
        else if (this.type == WRITE) {
            writeStart = start;
            writeStop  = stop;
        }
        else
            throw new TimingRecordException(
                "TimingRecord: invalid timing record type " + type);
    }


    protected String getKqmlMsgId() {
        return kqmlMsgId;
    }


    /**
     * Expects the phase opposite to the constructor's: a READ completion reads writeStop and a
     * WRITE completion reads readStop, so that field must already be set.
     */
    protected void completeTimingRecord(int type, Date start, Date stop)
                                            throws TimingRecordException {

        if (type == READ) {
            desc = "WAIT";
            readStart = start;
            readStop  = stop;

            // WAIT gap runs from the end of the write to the start of the read; writeStop at 1000
            // ms and readStart at 1300 ms give 300.
            miscElapsed = readStart.getTime() - writeStop.getTime();
        }
        else if (type == WRITE) {
            desc = "PROCESS";
            writeStart = start;
            writeStop  = stop;

            miscElapsed = writeStart.getTime() - readStop.getTime();
        }
        else
            throw new TimingRecordException(
                "completeTiming: invalid timing record type " + type);
    }

    protected void sendTiming(KqmlAgent agent) {
        String content = null;
        Message msg = null;
        long readElapsed = 0;
        long writeElapsed = 0;

        // Both phases must be filled by now, or a null date throws here.
        readElapsed = readStop.getTime() - readStart.getTime();
        writeElapsed = writeStop.getTime() - writeStart.getTime();

        // Content reads id:desc,read,write,misc, for example m1:WAIT,40,15,300.
        content = kqmlMsgId + ":" + desc + "," + readElapsed + "," +
                                      writeElapsed + "," + miscElapsed;

        // Clears the down mark once more than 5000 ms have passed since it was set, so a send is
        // tried again.
        if (timingsAgentDown != null && new Date().getTime() -
                timingsAgentDown.getTime() > TRY_AGAIN_PERIOD)
            timingsAgentDown = null;
        try {
            if (timingsAgentDown == null) {
                Log.log(Log.WRITE + Log.DEBUG,
                        "sendTiming for id `" + kqmlMsgId + "'" +
                        "\n    content is `" + content + "'");
                msg = new Message(TELL, content, TIMINGS_AGENT, agent);
            }
        } catch (InvalidKQMLMsgException ie) {
          /* Generated message is not valid */
          Date now = new Date();

          // Only the first failure in a down period records the time, and it is logged only if an
          // earlier send had succeeded.
          if (timingsAgentDown == null) {
            if (timingsAgentHasBeenUp)
              Log.log(Log.ERROR, "sendTiming: msg creation error on send");
            timingsAgentDown = now;
            timingsAgentHasBeenUp = false;
          }
        }
        try {
            // A null down time here means the Message above was built, so msg is not null.
            if (timingsAgentDown == null) {
                msg.send();
                timingsAgentDown = null;
                timingsAgentHasBeenUp = true;
            }
        } catch (KqmlException e) {
            Date now = new Date();

            if (timingsAgentDown == null) {
                if (timingsAgentHasBeenUp)
                    Log.log(Log.ERROR, "sendTiming: IO Error on send");
                timingsAgentDown = now;
                timingsAgentHasBeenUp = false;
            }
            else {
              if (now.getTime() - timingsAgentDown.getTime() >
                    TRY_AGAIN_PERIOD) {
                  timingsAgentDown = null;
              }
            }
        }
      }

    /**
     * Equal only when both ids are non-null and match; a record with a null id equals nothing, not
     * even itself.
     */
    public boolean equals(Object obj) {
        String otherKqmlMsgId;

        if (kqmlMsgId == null)
            return false;

        if (!(obj instanceof TimingRecord))
            return false;

        otherKqmlMsgId = ((TimingRecord)obj).getKqmlMsgId();

        if (otherKqmlMsgId == null)
            return false;

        return kqmlMsgId.equals(otherKqmlMsgId);
    }

    /**
     * Agrees with equals: the same id gives the same hash, and a null id falls back to identity
     * hashing.
     */
    public int hashCode() {
        return (kqmlMsgId == null) ? super.hashCode() : kqmlMsgId.hashCode();
    }

}
