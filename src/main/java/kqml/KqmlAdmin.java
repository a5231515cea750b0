package kqml;

import java.util.Vector;

/** The Admin thread serves other threads by processing a
 * pool of <i>work</i> at raised priority. Currently, the only work
 * accepted is TimingRecord objects, whose timing information is sent
 * by this thread.
 * <p>
 * Methods used by other classes:
 *    putWork
 *    makePending
 *    getExpectedMsg
 *    getTimeout
 *    putExpectedMsg
 */
class KqmlAdmin extends Thread {

    private KqmlAgent     agent;
    private MsgQueue      msgQueue;
    private long          timeout;
    private Vector        work;
    /**
     * Replaced rather than mutated, and read or written only while holding this thread's monitor.
     */
    private Boolean       adminActive = new Boolean(false);


    private final static long SLEEP_TIME     = 50;

    /**
     *  This is how many maximum MilliSeconds to keep a
     *  reference to an expected message which hasn't arived yet.
     *  This is only so that pendingMsg queues don't get too big.
     */

    private final static long PENDING_MSGS_TIME_INTERVAL  = 100000;

    /**
     * Constructs a KqmlAdmin object. The instance variables are
     * set to the values passed in as parameters.
     * @param agent A pointer to the current agent.
     */

    KqmlAdmin(KqmlAgent agent) {
        super("Admin");
        this.agent = agent;
        work = new Vector();
        msgQueue = new MsgQueue(this);
    }

    /**
     * Runs the Admin thread. This processes queued work items. The thread
     * waits whenever there is no work queued.
     * It is woken upon the call of putWork.
     */
    public void run() {
      Log.log(Log.THREAD, "Agent " + agent.getAgentName() + " starting KqmlAdmin thread `" +
                          getName() + "'");
      agent.addLookupThread(this);
        // Runs one step above the priority it inherited.
        setPriority(getPriority() + 1); //i.e., higher priority than normal
      // Ends only once the agent is inactive. getWork may block in wait until putWork adds an
      // item.
      while (agent.agentActive()) {
            Object obj = getWork();
            if (obj != null) {
                // While the flag is set, putWork skips its notify; the loop calls getWork again
                // and finds the item anyway.
                setAdminActive(true);
                if (obj instanceof TimingRecord)
                        ((TimingRecord)obj).sendTiming(agent);
                else Log.log(Log.ERROR, "Work queue for KqmlAdmin thread in agent " +
                                    agent.getAgentName() + "\n received and ignoring" +
                                    "(invalid type) object " + obj);
                setAdminActive(false);
            }
      }
    }

    /**
     * Takes the oldest item, or waits when the queue is empty. It may return null after an
     * interrupt or a wake with nothing queued, and run then re-checks agentActive.
     */
    private Object getWork() {
            Object rval = null;
            synchronized(work) {
                if (work.isEmpty())
                        rval = null;
                else {
                        rval = work.firstElement();
                        work.removeElement(rval);
            }
            }
            if (rval == null) {
                synchronized(this) {
                        // Emptiness is re-checked while holding this monitor. putWork must take
                        // the same monitor to notify, so an item added after this check still
                        // wakes the wait.
                        if (work.isEmpty())
                                try { wait(); } catch (InterruptedException e) {}
                }
                synchronized(work) {
                        if (!work.isEmpty()) {
                                rval = work.firstElement();
                                work.removeElement(rval);
                        }
                }
            }
            return rval;
    }


    /**
     * Adds a work item to the queue and wakes the thread if it is idle.
     * @param obj The work item.
     */

    protected void putWork(Object obj) {
    // The item is added before notifying, so a woken getWork always finds it.
    synchronized(work) {
        work.addElement(obj);
    }
    synchronized(this) {
        if (!getAdminActive())
          notifyAll();
    }
    }


    /**
     * Makes the given Message `pending' in the pendingMsg hashtable.
     * @param msg An expected message.
     */

    protected void makePending(Message msg) {
        // Each pending message resets the timeout to 100 seconds from now.
        agent.pendingMsgPutThread(msg, this);
        timeout = System.currentTimeMillis() + PENDING_MSGS_TIME_INTERVAL;
        Log.log(Log.IO + Log.DEBUG, "KqmlAdmin:makePending msgId " + "`" +
                msg.getKqmlMsgId() + "'\n     for dispatch thread `" + getName() + "'");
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
     * Returns this thread.
     * @return This Thread.
     */

    protected Thread getThread()  {
        return this;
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
     * Returns whether the admin thread is currently processing work.
     */
    private boolean getAdminActive() {
        // Read under the same monitor that setAdminActive and putWork use.
        boolean b;
        synchronized(this) { b = adminActive.booleanValue(); }
        return b;
    }


    /**
     * Sets whether the admin thread is currently processing work.
     * @param b Execution state of this thread.
     */
    private void setAdminActive (boolean b) {
        synchronized(this) {
                adminActive = new Boolean(b);
        }
    }

}
