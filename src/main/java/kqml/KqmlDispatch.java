package kqml;

/**
 * KqmlDispatch is an internal thread that takes unsolicited messages from a
 * queue shared with its peers and passes them to the agent for dispatch.
 * Each instance also keeps its own MsgQueue of expected messages.
 */
class KqmlDispatch extends Thread {

    private KqmlAgent     agent;
    private boolean       busy        = false; // is this dispatch doing some work?
    private MsgQueue      msgQueue;
    private UnsolicitedQueue  unsolicited;
    private long          timeout;

    /**
     * Shared by every dispatch thread in the JVM, so names run Dispatch0, Dispatch1 and so on
     * across agents.
     */
    private static int    number      = 0;

    /**
     *  This is how many maximum MilliSeconds to keep a
     *  reference to an expected message which hasn't arived yet.
     *  This is only so that pendingMsg queues don't get too big.
     */

    private final static long PENDING_MSGS_TIME_INTERVAL  = 100000;

    /**
     * Constructs a KqmlDispatch object. The instance variables are
     * set to the values passed in as parameters.
     * This class is instantiated by KqmlAgent.
     * @param agent A pointer to the current agent.
     * @param unsolicited The shared queue of unsolicited messages.
     */

    KqmlDispatch(KqmlAgent agent, UnsolicitedQueue unsolicited) {
        super("Dispatch" + number++);

        this.agent = agent;
        msgQueue   = new MsgQueue(this);
        this.unsolicited = unsolicited;
    }


    /**
     * Runs the dispatch thread. This repeatedly takes messages from the shared
     * unsolicited queue and passes them to the agent's dispatch method,
     * marking this thread busy meanwhile.
     */
    public void run() {
    Message          msg;

      Log.log(Log.THREAD, "Agent " + agent.getAgentName() + " starting dispatch thread `" +
                          getName() + "'");

      agent.addLookupThread(this);

      while (agent.agentActive()) {
            // A null result is skipped, and the loop re-checks whether the agent is still active.
            msg = unsolicited.getMsg();

            if (msg != null) {
            // The monitor is held only to flip the flag, not during dispatch, so isBusy never
            // waits for a dispatch to finish.
            synchronized(this) { busy = true; }
                agent.dispatch(msg);
            synchronized(this) { busy = false; }
            }

      }
    }


    /**
     * Makes the given Message `pending' for this thread and sets its timeout.
     * @param msg An expected message.
     */

    protected void makePending(Message msg) {
        agent.pendingMsgPutThread(msg, this);
        // Each pending message resets the timeout to 100 seconds from now.
        timeout = System.currentTimeMillis() + PENDING_MSGS_TIME_INTERVAL;
        Log.log(Log.IO + Log.DEBUG, "KqmlDispatch:makePending msgId\n     `" +
                msg.getKqmlMsgId() + "' for thread `" + getName() + "'\n     perf `" + msg.getPerformative() +
                "' from `" + msg.getReceiver() + "'");
    }


    /**
     * Gets an expected Message from the msgQueue of this thread.
     * @param timeout Milliseconds from now until this thread stops waiting.
     * @return A Message.
     */

    protected Message getExpectedMsg(long timeout) {
        // The timeout is stored as an absolute time, e.g. now + 5000 for a 5-second wait.
        this.timeout = System.currentTimeMillis() + timeout;
        Log.log(Log.DEBUG, "getExpectedMsg: set timeout=" + this.timeout + " for thread `" +
                getName() + "'");

        return msgQueue.getExpectedMsg();
    }


    /**
     * Puts an expected Message on the msgQueue of this thread.
     * @param msg An expected message.
     */

    protected void putExpectedMsg(Message msg) {
        msgQueue.putExpectedMsg(msg);
    }


    /**
     * Returns the absolute System time by which this thread expects
     * to receive all the Messages on which it is waiting.
     * @return The time this thread will stop waiting.
     */

    protected long getTimeout() {
        return timeout;
    }


    /**
     * Returns this thread.
     * @return This Thread.
     */

    protected Thread getThread()  {
        return this;
    }


    /**
     * Returns whether this thread is currently dispatching a message.
     */
    protected boolean isBusy() {
        boolean  rval;
    // Read under the same monitor that run uses to set the flag.
    synchronized(this) {
      rval = busy;
    }
    return rval;
    }
}
