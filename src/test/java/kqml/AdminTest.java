/*
 * Checks that an agent answers kqml-admin requests from another agent, and that timing records
 * reach the agent registered under the timings name. Each test starts the ANS through Ans.start,
 * builds agents with one thread each, and shuts them down in finally so their names are free for
 * later tests. Requests that expect an answer go through sendMsgAndAwaitReply. The timing and
 * logging switches go one way through sendMessage, so waitFor polls the agent's flags until each
 * change lands.
 */
package kqml;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Jobs 7 (kqml-admin) and 8 (message timings). */
public class AdminTest {

    /**
     * Bounds each test at 30 seconds, so a lost reply or a timings record that never arrives fails
     * the test instead of hanging the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    @Test
    public void adminRequests() throws Exception {
        Ans.start();
        KqmlAgent agent = new KqmlAgent("admin-agent", 1);
        KqmlAgent client = new KqmlAgent("admin-client", 1);
        try {
            // The (name) request is answered with a reply whose content is the name the agent
            // registered.
            Message m = client.sendMsgAndAwaitReply("kqml-admin", "(name)", "admin-agent");
            assertTrue(m.perfIsReply());
            assertEquals("admin-agent", m.getContents());

            // With shutdown requests turned off, (shutdown) must come back as sorry with this
            // fixed text, and the agent must stay active.
            agent.setShutdownState(false);
            m = client.sendMsgAndAwaitReply("kqml-admin", "(shutdown)", "admin-agent");
            assertTrue(m.perfIsSorry());
            assertEquals("kqml-admin shutdown requests are disabled", m.getContents());
            assertTrue(agent.agentActive());

            // Requests are matched without regard to case: "(Dance)" shows up lower-cased in the
            // sorry text, and "(LOGGING ON)" below is accepted like its lower-case form.
            m = client.sendMsgAndAwaitReply("kqml-admin", "(Dance)", "admin-agent");
            assertTrue(m.perfIsSorry());
            assertEquals("Unsupported kqml-admin request `(dance)'", m.getContents());

            // sendMessage returns before the agent acts, so each switch is awaited before the next
            // one; otherwise "off" could be checked before "on" had taken effect.
            client.sendMessage("kqml-admin", "(timings on)", "admin-agent");
            waitFor(agent::timingEnabled);
            client.sendMessage("kqml-admin", "(timings off)", "admin-agent");
            waitFor(() -> !agent.timingEnabled());
            client.sendMessage("kqml-admin", "(LOGGING ON)", "admin-agent");
            waitFor(agent::loggingEnabled);
            client.sendMessage("kqml-admin", "(logging off)", "admin-agent");
            waitFor(() -> !agent.loggingEnabled());
        } finally {
            // Both agents are shut down in finally, so their names unregister even when an
            // assertion fails.
            client.shutdown();
            agent.shutdown();
        }
    }

    @Test
    public void timingsGoToTheTimingsAgent() throws Exception {
        Ans.start();
        BlockingQueue<String> timings = new LinkedBlockingQueue<>();
        KqmlAgent collector = null;
        // Both ends time the exchange: the asker's WAIT record and the answerer's PROCESS record
        // are the two records looked for below.
        KqmlAgent asker = new KqmlAgent("timed-asker", 1);
        KqmlAgent answerer = new KqmlAgent("timed-answerer", 1);
        try {
            answerer.registerHandler("ask-if", msg -> Reply.reply("yes"));
            asker.enableTiming();
            answerer.enableTiming();
            // the timings agent is down: its sends stop, and are tried again after TRY_AGAIN_PERIOD
            asker.sendMsgAndAwaitReply("ask-if", "untimed?", "timed-answerer");
            // This first exchange must still complete while no timings agent exists, and its
            // records are never looked for.
            Thread.sleep(1000);
            // The test relies on the timings agent being found whatever the case of its registered
            // name.
            collector = new KqmlAgent("KQML-TiMinGs-AgeNT", 1);
            collector.registerHandler("tell", msg -> { timings.add(msg.getContents()); return null; });
            // Waiting TRY_AGAIN_PERIOD plus half a second lets the retry period from the failed
            // sends run out, so the records of the next exchange are sent.
            Thread.sleep(TimingRecord.TRY_AGAIN_PERIOD + 500);

            // Only records carrying this exchange's message id are matched, so records from the
            // first exchange or other traffic are skipped.
            String id = asker.sendMsgAndAwaitReply("ask-if", "timed?", "timed-answerer").getKqmlMsgId();
            boolean wait = false, process = false;
            String t;
            // The loop ends once both kinds are seen, or when poll returns null after 10 seconds
            // without a record. Each record is "id:KIND,n,n,n", and the last number may be
            // negative.
            while (!(wait && process) && (t = timings.poll(10, TimeUnit.SECONDS)) != null) {
                // \Q...\E quotes the id so that any regex characters in it match literally.
                wait |= t.matches("\\Q" + id + "\\E:WAIT,\\d+,\\d+,-?\\d+");
                process |= t.matches("\\Q" + id + "\\E:PROCESS,\\d+,\\d+,-?\\d+");
            }
            assertTrue("asker's WAIT record", wait);
            assertTrue("answerer's PROCESS record", process);
        } finally {
            // Timing is switched off before shutdown, so these agents send nothing more to the
            // collector.
            asker.disableTiming();
            answerer.disableTiming();
            asker.shutdown();
            answerer.shutdown();
            // collector is still null when the test fails before creating it.
            if (collector != null)
                collector.shutdown();
        }
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds in all, then asserts once more, so a
     * condition that never holds fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
