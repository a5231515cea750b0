package kqml;

/**
 * Class used to create unique communication sessions in a thread-safe manner.
 *
 * This class is used by the KQML API to support multiple concurrent
 * conversations between two agents. This saves the implementer the task
 * of having to come up with a unique, reproducible identifier for each
 * communication stream and coordinate the handling of asynchronous incoming
 * traffic.
 *
 * While the class itself (and its methods) are general purpose and should
 * support long conversations, the class does provide timeout values, which
 * are used to limit the local queue sizes in <i>dispatcher</i> threads.
  */
class KqmlRegistration
{
  // DATA MEMBERS

  /**
   * The registration instance is tracked by the agent's data structure.
   */
  private KqmlAgent agent;

  /**
   * The queue for messages associated with the local conversation.
   */
  private MsgQueue msgQueue;

  /**
   * The <b>Thread</b> object that corresponds to the registered thread.
   */
  private Thread thread;

  /**
   * Value specifying when the thread will be assumed to be a zombi. The
   * timer ensures that the tracking structures do not continually grow.
   */
  private long timeout;

  /**
   * Pending replies are given 100*1000 = 100,000 ms (100 seconds) before the registration's
   * timeout passes.
   */
  private static final long PENDING_MSGS_TIME_INTERVAL = 100*1000L;


  // PUBLIC METHODS

  /**
   * Constructor, which registers the calling thread with the specified
   * <b>agent</b>. The thread will now be a candidate to have periodic
   * timeout zombi checks.
   *
   * @param agent The agent instance with which to register.
   */
  KqmlRegistration(KqmlAgent agent)
  {
    this.agent = agent;

    // The registering thread is the one running the constructor, so a registration must be created
    // on the thread that will later wait for its replies.
    thread = Thread.currentThread();
    // The queue is bound to the same thread, keeping each conversation's replies separate from
    // other threads.
    msgQueue = new MsgQueue(thread);

    // The agent is handed the registration only after the thread and queue are set, so it never
    // receives one with those fields unset.
    agent.addLookupThread(this);
  }


  /**
   * Adds a message to the pending message map, which contains a list
   * of pairs matching threads to messages. The message id of the specified
   * message should uniquely identify a reply to this message. The
   * registration timeout is set to the pending message interval from now.
   */
  protected void makePending(Message m)
  {
    // Replies are matched through this message's id, so the id must be unique among pending
    // messages.
    agent.pendingMsgPutThread(m, this);
    // The deadline is absolute: the current time plus 100,000 ms.
    timeout = System.currentTimeMillis() + PENDING_MSGS_TIME_INTERVAL;

    Log.log(Log.IO + Log.DEBUG,
      "KqmlRegistration:makePending\n     msgId `"
       + m.getKqmlMsgId() + "' for dispatch thread `"
       + getName() + "'");
  }


  /**
   * Blocks on the thread-private <b>MsgQueue</b> object waiting for the
   * arrival of a message. This method uses the <b>getExpectedMsg</b> method
   * of the queue object, which is able to coordinate threads for a caller
   * when messages are put in the queue.
   *
   * @param timeInterval The number of milliseconds from now after which the
   * registration times out.
   *
   * @return The message taken from the queue.
   */
  protected Message getExpectedMsg(long timeInterval)
  {
    // The deadline is stored before blocking, so it is in place for the whole wait; timeInterval
    // is relative milliseconds.
    timeout = System.currentTimeMillis() + timeInterval;
    Log.log(Log.DEBUG, "getExpectedMsg: set timeout=" + timeout
      + " for thread `" + getName() + "'");

    // Blocks until a message is put in the queue; this call itself does not use the timeout.
    return(msgQueue.getExpectedMsg());
  }


  /**
   * Inserts a message in the thread-private <b>MsgQueue</b> object. This
   * method uses the <b>putExpectedMsg</b> method, which can coordinate the
   * unblocking of any thread waiting to get a message.
   */
  protected void putExpectedMsg(Message m)
  {
    msgQueue.putExpectedMsg(m);
  }


  // PROTECTED METHODS

  /**
   * Get the thread associated with the registration.
   *
   * @return A <b>Thread</b> object representing the registered thread.
   */
  protected Thread getThread() { return(thread); }


  /**
   * Get the thread name associated with the registration. uses an embedded
   * <b>Thread</b> object.
   *
   * @return A <b>String</b> containing the name of the registered thread.
   */
  protected String getName() { return(thread.getName()); }


  /**
   * Returns the timeout value in milliseconds.
   *
   * @return The timeout value in milliseconds.
   */
  protected long getTimeout() { return(timeout); }

}
