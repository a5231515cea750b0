/*
 * putMsg appends each message to a shared first-in first-out list and wakes one idle dispatch
 * thread by notifying it. getMsg takes the oldest message, and if none is queued, waits on the
 * current thread and checks again.
 */
package kqml;

import java.util.Vector;

/*
    Queue of unsolicited messages, each handed to a free dispatch thread
    when one is available.
*/
class UnsolicitedQueue {

    private Vector queue = new Vector();
    /**
     * Static, so the round-robin position is shared by every queue; it marks where the next search
     * starts.
     */
    private static int lastThreadNo = 0;

    public void putMsg(Message msg, KqmlDispatch[] msgThreads) {
      int threadNo = lastThreadNo++;
      boolean threadsBusy = true;
      synchronized (queue) {
        queue.addElement(msg);
      }
      // Checks at most msgThreads.length threads, wrapping to 0, and stops at the first free one;
      // with 3 threads and a start of 2 it tries 2, 0, 1.
      for (int i=0;i < msgThreads.length && threadsBusy;i++) {
        if (threadNo >= msgThreads.length) threadNo = 0;
        threadsBusy = msgThreads[threadNo].isBusy();
        if (!threadsBusy) {
          // msg will be handled by a free thread
          lastThreadNo = threadNo + 1;
          synchronized (msgThreads[threadNo]) {
            msgThreads[threadNo].notifyAll();
          }
          Log.log(Log.THREAD, "putMsg: unsolicited msg from `" +
                      msg.getSender() + "'\n     will be handled by " +
                      "thread `" + msgThreads[threadNo].getThread().getName() + "'");
        }
        threadNo++;
      }
      // The message stays queued even when every thread is busy, so a thread can take it later
      // through getMsg.
      if (threadsBusy) { // all threads were busy
        Log.log(Log.THREAD, "putMsg: unsolicited msg from " +
        msg.getSender() + "\n     received with all threads busy");
      }
    }

    public Message getMsg() {
      Message rval = null;
      synchronized (queue) {
        if (!queue.isEmpty()) {
          rval = (Message)queue.firstElement();
          queue.removeElement(rval);
        }
      }
      if (rval == null) {
        // wait until putMsg() wakes this thread
        synchronized (Thread.currentThread()) {
          // Re-checks under the lock before waiting; null is returned if the wait ends with the
          // queue still empty.
          if (queue.isEmpty())
            try { Thread.currentThread().wait(); } catch (InterruptedException e) {}
        }
        synchronized (queue) {
          if (!queue.isEmpty()) {
            rval = (Message)queue.firstElement();
            queue.removeElement(rval);
          }
        }
      }
      return rval;

    }
}
