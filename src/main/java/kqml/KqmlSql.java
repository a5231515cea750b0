package kqml;

import java.util.Vector;

/**
 * Expert-level API components for sending KQML messages.
 *
 * This class provides an alternate interface to the KQML agent using
 * SQL-style method names.
 */
public class KqmlSql
{
  /**
   * Never null after construction, so the send methods can use it without checking.
   */
  private KqmlAgent agent;

  /**
   * Constructor, performs error-checking before storing the agent
   * instance.
   */
  public KqmlSql(KqmlAgent a) throws InvalidKqmlAgentException
  {
    // A null agent is rejected here rather than failing later on the first send.
    if (a == null) {
      throw(new InvalidKqmlAgentException("agent parameter is null"));
    }
    agent = a;
  }


  /**
   * Sends a message and waits for a reply. This version builds the
   * message from a vector argument.
   *
   * @param type A string that specifies the {@link kqml.Message Message}
   * performative argument.
   *
   * @param argVec Vector of arguments.
   *
   * @return A <b>Message</b> object, or <b>null</b> if sending failed.
   */
  public Message sqlSend(String type, Vector argVec, String receiver)
  {
    // Stays null when any of the caught exceptions occurs, so callers must test the result for
    // null.
    Message reply = null;
    try {
      // The message is built inside the try block, so construction failures of these types also
      // yield null.
      Message m = new Message(type, argVec, receiver, agent);

      Log.log(Log.SQL, "sqlSend(vec): " + type
        + " content `" + m.getContents() + "'");
      reply = m.sendAndAwaitReply();
    }
    catch (KqmlIOException ioe) {
      printException("IO EXCEPTION", ioe);
    }
    catch (KQMLMsgTimeout toe) {
      printException("MSG TIMEOUT", toe);
    }
    catch (InvalidKQMLMsgException ime) {
      printException("INVALID MSG", ime);
    }
    catch (InvalidKQMLTokenException tke) {
      printException("INVALID TOKEN", tke);
    }
    return(reply);
  }


  /**
   * Sends a message and waits for a reply.
    *
   * @param type A string that specifies the {@link kqml.Message Message}
   * performative argument.
   *
   * @param content The <i>content</i> argument as a string.
   *
   * @return A <b>Message</b> object, or <b>null</b> if sending failed.
   */
  public Message sqlSend(String type, String content, String receiver)
  {
    Message reply = null;
    // Logged before sending, so the attempt is recorded even when the send fails.
    Log.log(Log.SQL, "sqlSend: send `"
      + type + "'" + " to `" + receiver + "'\n  content `" + content + "'");

    try {
      reply = agent.sendMsgAndAwaitReply(type, content, receiver);
    }
    catch (KqmlIOException ioe) {
      printException("IO EXCEPTION", ioe);
    }
    catch (KQMLMsgTimeout toe) {
      printException("MSG TIMEOUT", toe);
    }
    catch (InvalidKQMLMsgException ime) {
      printException("INVALID MSG", ime);
    }
    catch (InvalidKQMLTokenException tke) {
      printException("INVALID TOKEN", tke);
    }

    return(reply);
  }


  // PRIVATE METHODS

  /**
   * Writes an exception to the log at the error level.
   *
   * @param prompt The prompt written in front of the exception message.
   *
   * @param e The specific exception that occurred.
   */
  private void printException(String prompt, Exception e)
  {
    // Only the exception text is written, with no stack trace; the exception is not rethrown.
    Log.log(Log.ERROR, prompt + ": " + e.getMessage());
  }

}
