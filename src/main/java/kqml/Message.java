package kqml;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The object that represents a KQML message.  An object of the Message
 * class is created by the user for an outgoing message.  The user can
 * then add whatever keyword-value pairs are desired for the message
 * before sending it.  The KqmlAgent receive method creates a Message
 * object and it is returned by receive method call for an incoming
 * message.  A date and time should be used for the value of a
 * :timestamp keyword.  A system-wide message id should be used for a
 * :kqml-msg-id keyword.
 */
public class Message implements KqmlKeywords {

  private KqmlAgent agent;
  private Hashtable keywordValues = new Hashtable();
  private Connection connect;

  private String performative = "";

  private static final boolean DEBUG = false;
  private static final String START_TOKEN_STRING = "!@#$%";
  private static final String PERF_ERROR = "performative name cannot be null";

  private static final String doubleIndentedLine = "\n          ";
  private static final String indentedLine = "\n     ";
  private static final int doubleIndentedLineLen =
      doubleIndentedLine.length();
  private static final int indentedLineLen = indentedLine.length();

  // Prefix for the KQML message ids generated in this agent
  private static String agentId;
  //
  // Formatter to returning times in string representation
  //
  private static SimpleDateFormat formatter;
  //
  // Generated message
  //
  private static int generatedMsgNo = 0;

  private static final boolean WITH_REPLY = true;
  private static final boolean WITHOUT_REPLY = false;

  static {
    try {
      InetAddress addr = InetAddress.getLocalHost();
      agentId = addr.getHostName() + "+";
      if (agentId == null) {
        agentId = addr.toString() + "+";
      }
      // The startup time in milliseconds keeps ids from different runs on the same host apart.
      agentId +=System.currentTimeMillis() + "+";
    } catch (UnknownHostException e) {
      // Without a resolvable host name, the prefix still carries the startup time.
      agentId = "UnknownHost+" + System.currentTimeMillis() + "+";
    }
    //
    // Formatter for timestamps
    //
    formatter = new SimpleDateFormat("yD.HH:mm:ss.SSS");
    // Timestamps show year, day of year and time of day in the local zone.
    formatter.setTimeZone(TimeZone.getDefault());
  }

  /**
   * This constructor is used when adding keyword-value pairs to a
   * KQML messages sent from your KQML-speaking application.
   */
  protected Message(Connection c) {

    // Ensure that the sender is set correctly.
    keywordValues.put(":sender", c.getAgentName());
    // A message built this way carries no performative until setPerformative is called.
    connect = c;
    agent = c.getAgent();
  }

  /**
   * This constructor is used when your KQML-speaking application
   * is replying to a message.
   */
  protected Message(Connection c, String perf, String content, String receiver)
      throws InvalidKQMLMsgException {

    performative = perf;
    connect = c;
    agent = c.getAgent();
    // A null content or receiver throws NullPointerException from the Hashtable.
    keywordValues.put(":content", content);
    keywordValues.put(":receiver", receiver);
    keywordValues.put(":sender", c.getAgentName());
    keywordValues.put(":kril-wrapper",
        new KrilWrapper(content).getKrilWrapper());
  }

  /**
   * This constructor is used when sending a message with a String object
   * for its content.
   *
   * @param perf Performative for the (outgoing) message.
   * @param content String content of the message to send.
   * @param receiver Name of the agent to receive the
   * message (e.g. forwarder).
   * @param a Agent sending the message.
   */
  public Message(String perf, String content, String receiver, KqmlAgent a)
      throws InvalidKQMLMsgException {

    performative = perf;
    agent = a;
    keywordValues.put(":content", content);
    keywordValues.put(":receiver", receiver);
    keywordValues.put(":sender", a.getAgentName());
    keywordValues.put(":kril-wrapper",
        new KrilWrapper(content).getKrilWrapper());
  }

  /**
   * This constructor is used when sending a message with a Vector object
   * for its content.
   *
   * @param perf Performative for the (outgoing) message.
   * @param vec Vector to be the content of the message to send.
   * @param receiver Name of the agent to receive the message (.e.g
   * forwarder).
   */
  public Message(String perf, Vector vec, String receiver, KqmlAgent a)
      throws InvalidKQMLMsgException {

    // The delegated constructor first wraps ""; content and wrapper are then replaced by those
    // built from the vector.
    this(perf, "", receiver, a);
    KrilWrapper wrap = new KrilWrapper(vec);
    keywordValues.put(":content", wrap.getContent());
    keywordValues.put(":kril-wrapper", wrap.getKrilWrapper());
  }

  /**
   * This constructor is used when sending a message with a string array 
   * object for its content.
   *
   * @param perf Performative for the (outgoing message).
   * @param vec String array to be the content of the message to send.
   * @param receiver Name of the agent to receive the message (.e.g
   * forwarder).
   */
  public Message(String perf, String[] vec, String receiver, KqmlAgent a)
      throws InvalidKQMLMsgException {

    this(perf, "", receiver, a);
    KrilWrapper wrap = new KrilWrapper(vec);
    keywordValues.put(":content", wrap.getContent());
    keywordValues.put(":kril-wrapper", wrap.getKrilWrapper());
  }

  /**
   * This constructor is used when sending a message with a long object
   * for its content.
   *
   * @param perf Performative for the (outgoing) message.
   * @param content long number to be the content of the message to send.
   * @param receiver Name of the agent to receive the message (.e.g
   * forwarder).
   */
  public Message(String perf, long content, String receiver, KqmlAgent a)
      throws InvalidKQMLMsgException, InvalidLongInputException {

    this(perf, "", receiver, a);
    KrilWrapper wrap = new KrilWrapper(content);
    keywordValues.put(":content", wrap.getContent());
    keywordValues.put(":kril-wrapper", wrap.getKrilWrapper());
  }

  /**
   * This constructor is used when sending a message with a long array 
   * object for its content.
   *
   * @param perf Performative for the (outgoing) message.
   * @param content long array to be the content of the message to send.
   * @param receiver Name of the agent to receive the message (.e.g
   * forwarder).
   */
  public Message(String perf, long[] content, String receiver, KqmlAgent a)
      throws InvalidKQMLMsgException, InvalidLongInputException {

    this(perf, "", receiver, a);
    KrilWrapper wrap = new KrilWrapper(content);
    keywordValues.put(":content", wrap.getContent());
    keywordValues.put(":kril-wrapper", wrap.getKrilWrapper());
  }

  /**
   * This constructor is used when sending a message with an int object
   * for its content.
   *
   * @param perf Performative for the (outgoing) message.
   * @param content int number to be the content of the message to send.
   * @param receiver Name of the agent to receive the message (.e.g
   * forwarder).
   */
  public Message(String perf, int content, String receiver, KqmlAgent a)
      throws InvalidKQMLMsgException {

    this(perf, "", receiver, a);
    KrilWrapper wrap = new KrilWrapper(content);
    keywordValues.put(":content", wrap.getContent());
    keywordValues.put(":kril-wrapper", wrap.getKrilWrapper());
  }

  /**
   * This constructor is used when sending a message with an int array 
   * object for its content.
   *
   * @param perf Performative for the (outgoing) message.
   * @param content int array to be the content of the message to send.
   * @param receiver Name of the agent to receive the message (.e.g
   * forwarder).
   */
  public Message(String perf, int[] content, String receiver, KqmlAgent a)
      throws InvalidKQMLMsgException {

    this(perf, "", receiver, a);
    KrilWrapper wrap = new KrilWrapper(content);
    keywordValues.put(":content", wrap.getContent());
    keywordValues.put(":kril-wrapper", wrap.getKrilWrapper());
  }

  /**
   * Returns true if both messages have the same kqml msg id.
   */
  public boolean equals(Object msgObject) {

    // check for good kqml message ids
    if (!(msgObject instanceof Message)) {
      return false;
    }
    // Both sides get an id assigned if they lack one, so two messages that never had an id are
    // never equal.
    String id = getKqmlMsgId();
    String otherId = ((Message) msgObject).getKqmlMsgId();
    if (id != null && otherId != null) {
      return id.equals(otherId);
    } else {
      return false;
    }
  }

  /**
   * hashCode follows equals through the id. Changing :kqml-msg-id with setKeywordValue while the
   * message is in a hash collection breaks the lookup.
   */
  public int hashCode() {
    String id = getKqmlMsgId();
    return id == null ? super.hashCode() : id.hashCode();
  }

  /**
   * Returns a printable version of the message such as for tracing
   * incoming and outgoing messages.
   */
  public String toString() {
    String rval = performative;
    Enumeration keys = keywordValues.keys();
    while (keys.hasMoreElements()) {
      String name = (String) keys.nextElement();
      String value = getKeywordValue(name);
      // Each line shows the keyword, its value and the value length. Values are never null because
      // a Hashtable holds none.
      rval +=
          indentedLine + name + " " + value + " " + value.length();
    }
    return rval;
  }

  /**
   * Returns printable version of the message with lines limited to maxLen
   * characters.
   */
  public String toString(int maxLen) {

    String rval = performative;
    Enumeration keys = keywordValues.keys();
    while (keys.hasMoreElements()) {
      String name = (String) keys.nextElement();
      String value = getKeywordValue(name);

      String line = indentedLine + name + " " + value + " " + value.length();
      if (line.length() <= maxLen) {
        rval += line;

      } else {

        // need to split line at best.

        if (line.length() - value.length() + 1 <= maxLen) {
          // line will fit if value is truncated
          String thisLine = indentedLine + name + " ";
          int lengthDigits = Integer.toString(value.length()).length();
          // Truncates the value so the line is exactly maxLen columns wide; the leading newline
          // takes no column. For example, with name ":content", a 50-character value and maxLen
          // 40: thisLine is 15, the length "50" adds 2 digits, so valueLen is 40 - (15 + 2 + 3) +
          // 1 = 21. The line then shows 5 + 8 + 1 + 21 + 3 + 2 = 40 columns.
          int valueLen = maxLen - (thisLine.length() + lengthDigits + 3) + 1;
          rval += thisLine;
          if (valueLen > 0) {
            rval += value.substring(0, valueLen);
          }
          rval += ".. " + value.length();

        } else {
          // need whole new line
          if (name.length() + indentedLineLen - 1 > maxLen) {
            // Leaves room for the 5-space indent and the trailing "..", so the name line is at
            // most maxLen columns wide. Math.max stops a negative substring end when maxLen is
            // under 7.
            int existLen = Math.max(0, maxLen - (indentedLineLen + 2) + 1);
            rval +=
                indentedLine + name.substring(0, existLen) + "..";
          } else {
            rval += indentedLine + name;
          }

          if (value.length() + doubleIndentedLineLen - 1 > maxLen) {
            // Uses the same budget with the 10-space indent, so maxLen 30 shows 18 value
            // characters plus "..".
            int existLen = Math.max(0, maxLen - (doubleIndentedLineLen + 2) + 1);
            rval +=
                doubleIndentedLine + value.substring(0, existLen) + "..";
          } else {
            rval += doubleIndentedLine + value;
          }
          rval += doubleIndentedLine + value.length();
        }
      }
    }

    return rval;
  }

  /**
   * Get the Connection for this Message.
   */
  protected Connection getConnection() {
    return connect;
  }

  /**
   * this method is used to set the action for this message 
   * (e.g. start-conversation, end-conversation).
   */
  public void setPerformative(String perf)
      throws InvalidKQMLMsgException {
    if (perf != null) {
      performative = perf;
    } else {
      throw new InvalidKQMLMsgException(PERF_ERROR);
    }
  }

  /**
   * This method is used to retrieve the action for this message 
   * (e.g. start-conversation, end-conversation).
   */
  public String getPerformative() {
    return performative;
  }

  /**
   * A utility function to test for the reply performative.
   *
   * @return True if the performative is 'reply'
   */
  public boolean perfIsReply() {
    // Performative tests ignore case.
    return performative.equalsIgnoreCase("reply");
  }

  /**
   * A utility function to test for the sorry performative.
   *
   * @return True if the performative is 'sorry'
   */
  public boolean perfIsSorry() {
    return performative.equalsIgnoreCase("sorry");
  }

  /**
   * A utility function to test for the error performative.
   *
   * @return True if the performative is 'error'
   */
  public boolean perfIsError() {
    return performative.equalsIgnoreCase("error");
  }

  /**
   * This method is used to retrieve the content of this message.
   */
  public String getContents() {
    return (String) keywordValues.get(":content");
  }

  /**
   * This method is used to retrieve the KQML message id for this message.
   */
  public String getKqmlMsgId() {
    // Reading the id creates and stores one when it is missing. From then on, equals, hashCode,
    // timing and the timeout text all see the same id.
    String kmsgId = (String) keywordValues.get(":kqml-msg-id");
    if (kmsgId == null) {
      kmsgId = generateKmsgId();
      keywordValues.put(":kqml-msg-id", kmsgId);
    }
    return kmsgId;
  }

  /**
   * This method is used to retrieve the KRIL wrapper for this message.
   */
  public String getKrilWrapper() {
    return (String) keywordValues.get(":kril-wrapper");
  }

  /**
   * This method is used to retrieve the name of the agent to receive the 
   * message.
   */
  public String getReceiver() {
    return (String) keywordValues.get(":receiver");
  }

  /**
   * This method is used to retrieve the reply-with ID of the message.  This
   * (reply-with) ID is returned in a reply message as the (in-reply-to) ID.
   *
   * @return String containing the the ID.
   */
  public String getReplyWith() {
    return (String) keywordValues.get(":reply-with");
  }

  /**
   * This method is used to retrieve the sender ID of the message.
   */
  public String getSender() {
    return (String) keywordValues.get(":sender");
  }

  /**
   * Get the String value corresponding to the input String keyword.
   *
   * @param keyword String object representing the keyword
   * (e.g "language").
   * @return String object containing the String representation of the value 
   * for the input keyword.
   */
  public String getKeywordValue(String keyword) {
    return (String) keywordValues.get(keyword);
  }

  /**
   * Set the String value corresponding to the input String keyword.
   *
   * @param keyword String object containing the String keyword 
   * (e.g "language").
   * @param value String object representing the value for the
   * input keyword.
   * @return String value of previous value 
   */
  public String setKeywordValue(String keyword, String value) {
    // Hashtable rejects null keys and values, so a null value throws NullPointerException instead
    // of removing the keyword. The previous value, or null, is returned.
    return (String) keywordValues.put(keyword, value);
  }

  /**
   * This method is used to send a message that was created by a call 
   * to the Message constructor.
   */
  public void send() throws KqmlIOException, InvalidKQMLMsgException {

    // connect may be null if the message was constructed by
    // the application

    if (connect == null) {
      // A message built without a Connection finds one through the receiver name on first send and
      // keeps it.
      connect = agent.lookupAgent(getReceiver());
    }
    sendText(WITHOUT_REPLY, null);
  }

  /**
   * This method is used to send a message that was created by a call to 
   * the Message constructor and then block waiting for a reply with the 
   * specified timeout.
   *
   * @param timeout Timeout to wait for result
   */
  public Message sendAndAwaitReply(long timeout)
      throws KqmlIOException, KQMLMsgTimeout, InvalidKQMLTokenException,
      InvalidKQMLMsgException {

    //
    // First see if we have a dispatcher waiting for this message
    //
    Object obj = agent.lookupThread();
    Message rval = null;

    // connect may be null if the message was constructed by
    // the application

    if (connect == null) {
      connect = agent.lookupAgent(getReceiver());
    }
    //
    // Now send the message
    //
    sendText(WITH_REPLY, obj);

    if (obj instanceof KqmlDispatch) {
      Log.log(Log.DEBUG+Log.WRITE,
          "sendAndAwaitReply(KqmlDispatch): following sendText");
    } else if (obj instanceof KqmlRegistration) {
      Log.log(Log.DEBUG+Log.WRITE,
          "sendAndAwaitReply(KqmlRegistration): following sendText");
    } else if (obj instanceof KqmlAdmin) {
      Log.log(Log.DEBUG+Log.WRITE,
          "sendAndAwaitReply(KqmlAdmin): following sendText");
    }

    //
    // If there is an active dispatcher, wait on it for the reply.
    //
    if (obj instanceof KqmlDispatch) {
      rval = ((KqmlDispatch) obj).getExpectedMsg(timeout);

    } else if (obj instanceof KqmlRegistration) {
      rval = ((KqmlRegistration) obj).getExpectedMsg(timeout);


    } else if (obj instanceof KqmlAdmin) {
      rval = ((KqmlAdmin) obj).getExpectedMsg(timeout);
    }

    // This also covers a lookupThread result that is none of the three waiter types. Nothing was
    // read, so the call still ends with KQMLMsgTimeout.
    if (rval == null) {
      String message = null;
      //
      // The message is still pending, so we timed out.
      //
      long tval = -1;
      // tval stays -1 when there is no waiter, and then no time is added to the message.
      if (obj instanceof KqmlDispatch) {
        tval = ((KqmlDispatch) obj).getTimeout();
      } else if (obj instanceof KqmlRegistration) {
        tval = ((KqmlRegistration) obj).getTimeout();
      } else if (obj instanceof KqmlAdmin) {
        tval = ((KqmlAdmin) obj).getTimeout();
      }
      message = "Timeout waiting for " + this.getKqmlMsgId();
      if (tval >= 0) {
        // SimpleDateFormat is not thread-safe and this instance is static, so every use locks on
        // it.
        synchronized (formatter) {
          // tval is treated as milliseconds since the epoch.
          message += "\n     at " + formatter.format(new Date(tval));
        }
      }
      throw new KQMLMsgTimeout(message);
    }

    return rval;

  }

  /**
   * This method is used to send a message that was created by a 
   * call to the Message constructor and then block waiting for a reply.
   */
  public Message sendAndAwaitReply()
      throws KqmlIOException, KQMLMsgTimeout, InvalidKQMLTokenException,
      InvalidKQMLMsgException {
    // Uses the agent's default timeout.
    return sendAndAwaitReply(agent.getTimeout());
  }

  /**
   * Get the Object representation of the content of the message.
   *
   * @return Object object being the Object representation of the content
   * of the message.
   */
  public Object getMessageObject() throws InvalidKrilWrapperException {
    return new KrilWrapper(this).getInputVal();
  }

  /**
   * This method is called at the end of message processing to free up
   * the memory used for this message.
   */
  public void disposeMessage() {
    // The agent is kept, so the connection is looked up anew on a later send. That send needs a
    // performative and keywords set again first.
    keywordValues = new Hashtable();
    performative = "";
    connect = null;
  }

   /**
   * This method is used to send a message that was created by a call 
   * to the Message constructor and then block waiting for a reply.
   */
  protected Message blockingSendAndAwaitReply()
      throws KqmlIOException, KQMLMsgTimeout, InvalidKQMLTokenException,
      InvalidKQMLMsgException {

    Message rval = null;

    Date start=null;

    // connect may be null if the
    // message was constructed by the application
    if (connect == null) {
      connect = agent.lookupAgent(getReceiver());
    }
    sendText(WITH_REPLY, null);
    Log.log(Log.WRITE+Log.DEBUG,
        "blockingSendAndAwaitReply: following sendText");
    //
    // Prepare to read the reply, directly from connection
    //
    rval = new Message(connect);
    if (agent.timingEnabled()) {
      start = new Date();
    }
    rval.readMessage();
    if (agent.timingEnabled()) {
      // Read time is recorded under this request's id, not the reply's.
      agent.setKmsgTime(getKqmlMsgId(), TimingRecord.READ, start, new Date());
    }
    return rval;
  }

  /**
   * This method is used to send the reply message from replying to an
   * incoming message.  The input Reply 
   * object is used to generate the string for the content of the message.
   * The original message (as a template) for this reply message should 
   * already have the name of the agent this message should be sent to.
   *
   * @param reply Reply object to be sent as the content of the 
   * message response
   */
  protected void sendResponse(Reply reply) {

    // The reply's :in-reply-to is taken from :reply-with, so nothing is sent when it is absent.
    if (getReplyWith() == null) {
      Log.log(Log.WRITE, "sendResponse: replyWith is null, no response sent");
    } else {

      try {

        Log.log(Log.WRITE+Log.DEBUG, "sendResponse: call replyString");
        String text = replyString(reply);

        Log.log(Log.WRITE+Log.DEBUG, "sendResponse: call Connection.write");
        Date start = null;
        if (agent.timingEnabled()) {
          start = new Date();
        }
        connect.write(text);
        if (agent.timingEnabled()) {
          agent.setKmsgTime(getKqmlMsgId(), TimingRecord.WRITE, start, new Date());
        }
      } catch (KqmlIOException e) {
        // Write and format failures are logged, not thrown to the caller.
        Log.log(Log.ERROR, "sendResponse: " + e.getMessage());
      } catch (InvalidKQMLMsgException e) {
        Log.log(Log.ERROR, "sendResponse: " + e.getMessage());
      }
      Log.log(Log.WRITE+Log.DEBUG, "sendResponse: return");
    }
  }


  /**
   * Generates a text version of the message and sends it.
   *
   * @param replyWanted boolean indicating whether this send is going to
   * wait for a reply.
   * @param obj the waiter (dispatcher, registration or admin) for the reply.
   */
  private void sendText(boolean replyWanted, Object obj)
      throws KqmlIOException, InvalidKQMLMsgException {

    Date start = null;
    if (replyWanted) {
      if (agent.timingEnabled()) {
        start = new Date();
      }
    }

    // Building the text assigns :kqml-msg-id, so the message already has its id when it is handed
    // to the waiter below.
    String text = asString(replyWanted);
    if (replyWanted) {
      // Register the pending reply with the waiter before the
      // message is written.

      if (obj instanceof KqmlDispatch) {
        ((KqmlDispatch) obj).makePending(this);
      } else if (obj instanceof KqmlRegistration) {
        ((KqmlRegistration) obj).makePending(this);
      } else if (obj instanceof KqmlAdmin) {
        ((KqmlAdmin) obj).makePending(this);
      }
    }

    Log.log(Log.WRITE, "Outgoing KQML Message:");
    Log.log(Log.WRITE, this);

    connect.write(text);
    if (replyWanted) {
      if (agent.timingEnabled()) {
        agent.setKmsgTime(getKqmlMsgId(), TimingRecord.WRITE, start, new Date());
      }
    }
    Log.log(Log.WRITE, "sendText: after write to " +
        connect.getRemoteAgent() + "\n     (perf=`" + performative +
        "' length=" + text.length() + ")");
  }

  /**
   * Get a new KQML message id based upon machine address and 
   * sequence number.
   */
  private static synchronized String generateKmsgId() {
    // Ids are agentId plus a counter shared by all messages in this JVM, e.g. "hostA+<millis>+0",
    // then "hostA+<millis>+1". Synchronized keeps the increment atomic across threads.
    return agentId + generatedMsgNo++;
  }

  // =========== methods and data supporting incoming message readers. ================

  // Current Token (KQML Token Type)
  private Token currentToken = new Token();
  //
  // Current KQML character to process
  //
  private char inChar;
  //
  // Flag to indicate that we are reading in a value
  //
  private boolean recordingValue = false;
  //
  // Buffer for building up value
  //
  private StringBuffer valueBuffer;
  // Maximum length of human-readable strings to use
  //
  private static final int MAX_SHORT_STRING_LENGTH = 100;

  /**
   * This method reads the incoming message from the connection and parses
   * it into this message.
   * 
   * @exception InvalidKQMLTokenException Thrown when the token is not recognized
   */
  protected void readMessage()
      throws InvalidKQMLTokenException, InvalidKQMLMsgException {

    // Reset here because an exception thrown while reading a value leaves the flag set.
    recordingValue = false;

    getNextToken();

    // skip the start token in case of speedyrouting
    if (currentToken.getType() == Token.START_TOKEN) {
      // Only one start token is skipped.
      getNextToken();
    }

    // message must start with an '('
    if (currentToken.getType() != Token.LEFT_PAREN) {
      throw new InvalidKQMLTokenException("'(' expected at the beginning of "
          + "the KQML message: '" + currentToken.getValue() + "' " +
          "(" + currentToken.getType() + ")");
    }

    getNextToken();

    // performative name must be a word
    if (currentToken.getType() != Token.WORD) {
      // special case where *hidden* start token is before '('.
      if (currentToken.getType() == Token.LEFT_PAREN) {
        // A '(' here is taken as the start of the next message, so it is handed back to the
        // connection before the rest of this one is discarded.
        connect.restoreInBuffer('(');
      }
      connect.disposeOfInMessage();
      throw new InvalidKQMLTokenException("performative name expected: " +
          "'" + currentToken.getValue() + "' " +
          "(" + currentToken.getType() + ")");
    }

    setPerformative(currentToken.getValue());

    getNextToken();

    // read keyword-value pairs until ')' or no token
    while (currentToken.getType() != Token.RIGHT_PAREN &&
        currentToken.getType() != Token.UNDEFINED) {

      if (currentToken.getType() != Token.WORD) {
        // special case where *hidden* start token is before '('.
        if (currentToken.getType() == Token.LEFT_PAREN) {
          connect.restoreInBuffer('(');
        }
        connect.disposeOfInMessage();
        throw new InvalidKQMLTokenException("invalid keyword name: " +
            "'" + currentToken.getValue() + "' " +
            "(" + currentToken.getType() + ")");
      }

      String keyName = currentToken.getValue();

      // Recording starts after the keyword is read and before the first value token, so the
      // keyword itself is never recorded.
      recordingValue = true;
      valueBuffer = new StringBuffer();

      // now get the value associated with the keyword name
      getNextToken();
      readExpression();

      // Recording must stop before the next getNextToken; otherwise the following keyword or the
      // closing ')' would be added to this value.
      recordingValue = false;

      // Keywords are lower-cased so the getters, which use lower-case keys, find them; values keep
      // their case. A repeated keyword replaces the earlier value.
      setKeywordValue(keyName.toLowerCase(), valueBuffer.toString());
      // get rid of old buffer to save space
      valueBuffer = null;
      getNextToken();
    }

    // if didn't see right paren at the end of KQML message, throw exception
    if (currentToken.getType() != Token.RIGHT_PAREN) {
      // special case where *hidden* start token is before '('.
      if (currentToken.getType() == Token.LEFT_PAREN) {
        connect.restoreInBuffer('(');
      }
      connect.disposeOfInMessage();
      throw new InvalidKQMLTokenException("')' expected at the" +
          " end of the KQML message: '" +
          currentToken.getValue() + "' " +
          "(" + currentToken.getType() + ")");
    }

    connect.finishBuffer();
  }

  // read and process an expression as per the BNF grammar
  // <expression> ::= WORD | STRING | BYTE_STRING |
  //                  ( <s-expression> |
  //                  ' <expression> |
  //                  ` <expression> |
  //                  ` ,<comma-expression>
  private void readExpression()
      throws InvalidKQMLTokenException, InvalidKQMLMsgException {

    switch (currentToken.getType()) {

      case Token.LEFT_PAREN:
        // EXPRESSION :: ( <s-expression>
        readSExpression();
        break;

      case Token.WORD:
      case Token.STRING:
      case Token.BYTESTRING:
        // WORD, STRING or BYTE_STRING
        break;

      case Token.TICK:
        // EXPRESSION :: ' <expression>
        getNextToken();
        // A quote applies to exactly one following expression, which is read recursively.
        readExpression();
        break;

      case Token.BACKTICK:
        // EXPRESSION :: ` <expression>
        readExpressionOrCommaExpression();
        break;

      default:
        // give up, all else fails at this level
        // special case where *hidden* start token is before '('.
        if (currentToken.getType() == Token.LEFT_PAREN) {
          connect.restoreInBuffer('(');
        }
        connect.disposeOfInMessage();
        throw new InvalidKQMLTokenException("invalid keyword expression " +
            "token: '" + currentToken.getValue() + "' " +
            "(" + currentToken.getType() + ")");
    }
  }

  private void readExpressionOrCommaExpression()
      throws InvalidKQMLTokenException, InvalidKQMLMsgException {

    // get the first expression
    getNextToken();
    // EXPRESSION :: ,<comma-expression>
    if (currentToken.getType() == Token.COMMA) {
      // After a backtick, a comma starts a comma-expression, which may only be a word or a list.
      readCommaExpression();

      // EXPRESSION :: <expression>
    } else {
      readExpression();
    }
  }

  // <s_expression> ::= <expression>* )
  private void readSExpression()
      throws InvalidKQMLTokenException, InvalidKQMLMsgException {

    getNextToken();

    // Since I have an S-EXPRESSION, then loop generate match all 
    // <expression>* until the resulting S-EXPRESSION is closed.
    while (true) {
      switch (currentToken.getType()) {

        case Token.RIGHT_PAREN:
          // The closing ')' has already been recorded into the value by getNextToken.
          return;

        case Token.COMMA:
          readCommaExpression();
          break;

        default:
          readExpression();
          break;
      }
      // A message that ends before the matching ')' reaches readExpression with a token it
      // rejects, so it fails there.
      getNextToken();
    }
  }

  // <comma-expression> ::= WORD
  // <comma-expression> ::= ( <s-expression>
  private void readCommaExpression()
      throws InvalidKQMLTokenException, InvalidKQMLMsgException {

    // get the next token
    getNextToken();

    switch (currentToken.getType()) {

      case Token.LEFT_PAREN:
        // EXPRESSION :: ( <s-expression>
        readSExpression();
        break;

      case Token.WORD:
        // EXPRESSION :: ,WORD
        break;

      default:
        // give up, all else fails at this level
        // special case where *hidden* start token is before '('.
        if (currentToken.getType() == Token.LEFT_PAREN) {
          connect.restoreInBuffer('(');
        }
        connect.disposeOfInMessage();
        throw new InvalidKQMLTokenException("invalid keyword expression " +
            "token: '" + currentToken.getValue() + "' " +
            "(" + currentToken.getType() + ")");
    }
  }

  // read in next token and build up a string of characters
  // until a token is formed
  private void getNextToken()
      throws InvalidKQMLTokenException, InvalidKQMLMsgException {

    StringBuffer tokenString = new StringBuffer();

    inChar = connect.nextInChar();
    boolean whitespaceFound = false;
    //
    // eat up whitespace before the token.
    //
    while (Character.isWhitespace(inChar)) {
      whitespaceFound = true;
      inChar = connect.nextInChar();
    }
    //
    // If whitespace found, then insert a space in the value buffer
    //
    if (whitespaceFound && recordingValue && (valueBuffer.length() > 0)) {
      // Any run of whitespace inside a value collapses to one space. Leading whitespace is dropped
      // because the buffer is still empty, so ":content  (a   b)" is stored as "(a b)".
      valueBuffer.append(' ');
    }


    switch (inChar) {
      case '(':
        // PAREN
        currentToken.setToken(Token.LEFT_PAREN, "(");
        break;

      case ')':
        // PAREN
        currentToken.setToken(Token.RIGHT_PAREN, ")");
        break;

      case '\'':
        // QUOTE
        currentToken.setToken(Token.TICK, "'");
        break;

      case '`':
        // Back Quote expression
        currentToken.setToken(Token.BACKTICK, "`");
        break;

      case ',':
        // comma
        currentToken.setToken(Token.COMMA, ",");
        break;

      case '"':
        boolean isEscaped = false;
        // STRING
        inChar = connect.nextInChar();
        while (true) {
          if (inChar != '"' || isEscaped) {
            tokenString.append(inChar);
            // A backslash escapes the next character only when it is not itself escaped, so \"
            // stays inside the string while \\" ends it. Backslashes are kept in the token.
            isEscaped = (inChar == '\\') && !isEscaped;
            inChar = connect.nextInChar();
          } else {
            break;
          }
        }

        // at the start of a value, emit the string without quotes.
        if (recordingValue && (valueBuffer.length() == 0)) {
          // Only a string that is the whole value loses its quotes; one nested in a list keeps
          // them. So :content "hi" stores hi, but :content (a "hi") stores (a "hi").
          currentToken.setToken(Token.STRING, tokenString.toString());
          //
          // Otherwise emit the token in K/V form.
          //
        } else
          currentToken.setToken(Token.STRING,
              "\"" + tokenString.toString() + "\"");
        break;


      case '#':
        String lengthString = "";
        int lengthValue = 0;
        //
        // Length-prefixed string
        //
        inChar = connect.nextInChar();

        while (Character.isDigit(inChar)) {
          lengthString += inChar;
          inChar = connect.nextInChar();
        }

        // no quote after hash seen, bad.
        if (inChar != '"') {
          connect.restoreInBuffer(inChar);
          throw new InvalidKQMLTokenException("missing quote after '#'");
        }

        try {
          // An empty digit run, as in #", or a number beyond int range fails here as an invalid
          // length.
          lengthValue = Integer.parseInt(lengthString);
        } catch (NumberFormatException e) {
          throw new InvalidKQMLTokenException("invalid length after '#'");
        }

        // Reads exactly lengthValue characters after the quote. This form has no closing quote,
        // which is why quoteString uses it for text containing '"'.
        tokenString.append(connect.nextInChars(lengthValue));

        // at the start of a value, emit the bare string.
        if (recordingValue && (valueBuffer.length() == 0)) {
          // Nested byte strings are re-emitted in the same #N" form that quoteString writes.
          currentToken.setToken(Token.BYTESTRING, tokenString.toString());

        } else
          currentToken.setToken(Token.BYTESTRING,
              "#" + lengthString + "\"" +  tokenString.toString());
        break;

      default:

        // WORD
        if (Token.isWordChar(inChar)) {
          while (Token.isWordChar(inChar)) {
            tokenString.append(inChar);
            inChar = connect.nextInChar();
          }
          //
          // We now need to check for the beginning of the speedyrouted
          // message.
          //
          if ((inChar == '#') & tokenString.toString().equals("!@")) {
            // A word "!@" that stopped at '#' may be the start token "!@#$%", so '$' and then '%'
            // must follow.
            inChar = connect.nextInChar();
            if (inChar == '$') {
              inChar = connect.nextInChar();
              if (inChar == '%') {
                currentToken.setToken(Token.START_TOKEN, START_TOKEN_STRING);
              } else {
                // On a partial match the extra characters are pushed back, last-read first. The
                // word ends as plain "!@", and the characters after it are read again.
                connect.restoreInBuffer(inChar);
                connect.restoreInBuffer('$');
                connect.restoreInBuffer('#');
                currentToken.setToken(Token.WORD, tokenString.toString());
              }
            } else {
              connect.restoreInBuffer(inChar);
              connect.restoreInBuffer('#');
              currentToken.setToken(Token.WORD, tokenString.toString());
            }
          } else {
            // The character that ended the word belongs to the next token, so it is put back.
            connect.restoreInBuffer(inChar);
            currentToken.setToken(Token.WORD, tokenString.toString());
          }
        }

          // UNKNOWN CHARACTER, bad
        else {
          // An unknown character throws without discarding the rest of the message, unlike the
          // parser's other errors.
          throw new InvalidKQMLTokenException("unknown character in " +
              "message: '" + inChar + "'");
        }
        break;
    }
    //
    // Release memory used for buffer.
    //
    tokenString = null;

    if (recordingValue) {
      // Every token read while recordingValue is set is appended, including the closing ')' of
      // nested lists. The value is thus rebuilt token by token rather than copied raw.
      valueBuffer.append(currentToken.getValue());
    }
  }

  /**
   * This utility method is used to determine if the input string needs 
   * quotes before it can be used in a Lisp expression.
   *
   * @param str Input String to be tested
   * @return str Input String or Input String with quotes if necessary
   */
  protected static String quoteString(String str) {

    // Balanced parenthesised text goes out verbatim. Text over 100 characters, or containing a
    // double quote, goes out length-prefixed with no closing quote, so a"b becomes #3"a"b.
    // Everything else is wrapped in double quotes. str must not be null.
    if (isSexpr(str))
      return str;

    else if ((str.length() > MAX_SHORT_STRING_LENGTH) ||
        (str.indexOf('"') != -1))
      return ("#" + str.length() + "\"" + str);

    else
      return ('"' + str + '"');
  }

  /**
   * Converts this Message to its String representation.
   */
  private String asString(boolean replyWanted) throws InvalidKQMLMsgException {

    boolean kqmlMsgIdSeen = false;
    boolean replyWithSeen = false;

    StringBuffer textBuffer = new StringBuffer("(");

    // The empty performative left by Message(Connection) and disposeMessage is rejected here, at
    // send time.
    if (performative == null || performative.length() <= 0) {
      throw new InvalidKQMLMsgException(PERF_ERROR);
    }

    textBuffer.append(performative);

    Enumeration keys = keywordValues.keys();

    // Hashtable enumeration order is unspecified, so keywords may go out in any order.
    while (keys.hasMoreElements()) {
      String name = (String) keys.nextElement();
      String value = getKeywordValue(name);
      if (value != null && value.length() > 0) {
        textBuffer.append(" " + name + " " + quoteString(value));
      }
      // A :reply-with key with an empty value is skipped above but still counts as seen, so no
      // ":reply-with T" is added either.
      if (name.equalsIgnoreCase(":reply-with")) {
        replyWithSeen = true;
      } else if (name.equalsIgnoreCase(":kqml-msg-id")) {
        kqmlMsgIdSeen = true;
      }
    }

    // When a reply is wanted and the caller set no :reply-with, the value T is used.
    if (!replyWithSeen && replyWanted) {
      textBuffer.append(" :reply-with T");
    }

    // The generated id is also stored, so a later getKqmlMsgId returns the id actually written,
    // which the timing record and timeout message use.
    if (!kqmlMsgIdSeen) {
      String kqmlMsgId = generateKmsgId();
      if (kqmlMsgId != null && kqmlMsgId.length() > 0) {
        textBuffer.append(" :kqml-msg-id " + quoteString(kqmlMsgId));
      }
      setKeywordValue(":kqml-msg-id", kqmlMsgId);
    }

    textBuffer.append(")");

    return new String(textBuffer);
  }

  /**
   * Converts this Reply message into its string representation.
   *
   * @param reply Reply object containing the reply message to be converted
   * @return String of the string representation of the reply message
   * @exception InvalidKQMLMsgException Thrown when invalid syntax
   */
  protected String replyString(Reply reply) 
      throws InvalidKQMLMsgException {
    
    String replyPerformative = reply.getPerformative();
    StringBuffer textBuffer = new StringBuffer("(");
    String value;

    if (replyPerformative == null || replyPerformative.length() <= 0) {
      throw new
          InvalidKQMLMsgException(PERF_ERROR);
    }

    textBuffer.append(replyPerformative);

    // Sender and receiver are swapped: the reply comes from this message's receiver and goes to
    // its sender.
    value = getReceiver();
    if (value != null && value.length() > 0) {
      textBuffer.append(" :sender " + quoteString(value));
    }

    value = getSender();
    if (value != null && value.length() > 0) {
      textBuffer.append(" :receiver " + quoteString(value));
    }

    value = getReplyWith();
    if (value != null && value.length() > 0) {
      textBuffer.append(" :in-reply-to " + quoteString(value));
    }

    // The reply carries the same :kqml-msg-id as the message it answers; one is generated and
    // stored if that message had none.
    value = getKqmlMsgId();
    if (value != null && value.length() > 0) {
      textBuffer.append(" :kqml-msg-id " + quoteString(value));
    }

    reply.generateMessageText(textBuffer);

    textBuffer.append(")");
    return new String(textBuffer);
  }

  /**
   * Checks for simple Lisp expression: starts and ends with parens and 
   * has same number of beginning and ending parens.
   *
   * @param str String to be tested.
   * @return boolean set to true if the input String is a Lisp expression 
   */
  protected static boolean isSexpr(String str) {
    final String beginParen = "(";
    final String endParen = ")";
    int numBeginParens = 0;
    int numEndParens = 0;
    char c;

    if (!(str.startsWith(beginParen) && str.endsWith(endParen))) {
      return false;
    }
//
// String is surrounded by parens, so check for the same number.
//
    for (int i = 0; i < str.length(); i++) {
      c = str.charAt(i);
      if (c == '(') {
        numBeginParens++;
      }
      if (c == ')') {
        numEndParens++;
      }
      // A count that balances before the last character means two or more expressions sit side by
      // side. For example, "(a)(b)" fails at index 2 while "(a (b))" passes. Parens inside quoted
      // text are counted too.
      if (numEndParens >= numBeginParens && i < str.length() - 1) {
        return false;
      }
    }

    if (numBeginParens == numEndParens) {
      return true;
    }

    return false;
  }
}
