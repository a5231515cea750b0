package kqml;

import java.util.Vector;

/*
    This class keeps track of messages received by this Agent that were in
    response to its own outgoing messages (i.e., expected messages).  It is
    used to store a queue of these messages in case these messages should be
    stored for later recall.  wait() is used when a message is expected but
    has not yet arrived.  When it arrives, notifyAll() is used.
*/
class MsgQueue {

    /**
     * The given thread is the one that blocks in getExpectedMsg(). putExpectedMsg() wakes it, and
     * both methods lock on that thread object.
     */
    MsgQueue(Thread thread) {

        this.thread = thread;
    }

    private Vector expected = new Vector();
    private Thread thread;
    private long timeout;

    protected void putExpectedMsg(Message msg) {
        // queues a reply to an earlier outgoing message and resumes the
        // thread waiting for it.
        Log.log(Log.READ + Log.DEBUG,"putExpectedMsg called");
        synchronized (expected) {
            // Inserted at the front, and readQueue() also takes from the front, so the newest
            // stored reply is read first.
            expected.insertElementAt(msg, 0);
        }
        Log.log(Log.THREAD,
            "RESUME for expected message thread: " + thread.getName());
        // getExpectedMsg() rechecks the queue while holding this same lock before it waits. A
        // reply stored before that recheck is found, and one stored after it is notified only once
        // the waiter has released the lock, so the wakeup is not lost.
        synchronized (thread) {
            thread.notifyAll();
        }
    }

    protected Message getExpectedMsg() {
        Message rval = readQueue();
        // The MsgQueue in effect suspends the Message read until
        // a Message explicitly is placed here with putExpectedMsg().
        if (rval == null) {
            Log.log(Log.THREAD,
                    "SUSPEND for expected msg: " + thread.getName());
            synchronized (thread) {
                if ((rval = readQueue()) == null)
                    try { thread.wait(); } catch (InterruptedException e) {}
            }
            Log.log(Log.THREAD,
                    "RESUMED expected message: " + thread.getName());
        }
        // otherwise the message has already been placed on the queue
        if (rval==null) {
            // wait() can also return on an interrupt or spuriously with the queue still empty, so
            // null is a possible result.
            rval = readQueue(); // timeout occurred, get message anyway
        }
        if (rval == null)
            Log.log(Log.READ + Log.DEBUG, "Timeout for expected message ");
        else
            Log.log(Log.READ + Log.DEBUG,
              "Expected message is `" + rval.getPerformative() + "'\n" +
              "     kqml-msg-id `" + rval.getKqmlMsgId() + "'");

        return rval;
    }

    private Message readQueue() {
        Message rval;
        synchronized (expected) {
            if (expected.isEmpty())
                rval = null;
            else {
                rval = (Message)expected.firstElement();
                expected.removeElementAt(0);
            }
        }
        return rval;
    }

    /**
     * Returns the last element without removing it, or null when empty.
     */
    private Message removeTimedOutMsg() {
        Message rval;

        synchronized (expected) {
            if (expected.isEmpty())
                rval = null;
            else {
                rval = (Message)expected.lastElement();
            }
        }

        return rval;
    }

}
