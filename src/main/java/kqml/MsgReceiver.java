/*
 * Runs a background thread that, while the agent stays active, asks the agent to scan its cache
 * for messages and then sleeps SLEEP_TIME milliseconds before the next scan.
 */
package kqml;

class MsgReceiver extends Thread {

    private KqmlAgent agent;

    private static final long SLEEP_TIME = 50;


    MsgReceiver(KqmlAgent agent) {

        super("MsgReceiver");

        this.agent = agent;
    }

    public void run() {

        this.setPriority(getPriority()+2);
        Log.log(Log.THREAD,
            ("Starting Receiver for " + agent.getAgentName()));
        while (agent.agentActive()) {
            agent.scanCacheForMsgs();
            try {
                sleep(SLEEP_TIME);
            }
            catch (InterruptedException ie) {
            }
        }
    }
}
