/*
 * Covers agent start-up, registration failures and shutdown, against an ANS started once for the
 * class. An agent registers its name when it is constructed. The tests pass a thread count, an ANS
 * host string or both, and otherwise depend on the ANS_HOST system property. The last test runs
 * the StringServer example in a child JVM and checks that the program exits once its agents have
 * shut down.
 */
package kqml;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 (agent start) and 9 (shutdown). */
public class AgentTest {

    @BeforeClass
    public static void ans() throws Exception {
        Ans.start();
    }

    @Test(timeout = 20000)
    public void agentsRegisterAndExchangeAReply() throws Exception {
        KqmlAgent server = new KqmlAgent("agent-test-server", 2);
        // The client is built with a host string, here the local address, instead of a thread
        // count.
        KqmlAgent client = new KqmlAgent("agent-test-client", InetAddress.getLocalHost().getHostAddress());
        try {
            assertTrue(server.agentActive());
            // The handler is registered after the agent is already active and still answers the
            // first request.
            server.registerHandler("ask-if", msg -> Reply.reply("yes " + msg.getContents()));
            Message answer = client.sendMsgAndAwaitReply("ask-if", "ready", "agent-test-server");
            assertTrue(answer.perfIsReply());
            assertEquals("yes ready", answer.getContents());
        } finally {
            client.shutdown();
            server.shutdown();
        }
    }

    @Test(timeout = 20000)
    public void registrationFailures() throws Exception {
        // A thread count of 0 is refused, and the message names both the agent and the count.
        KqmlAgentRegistrationFailure e = assertThrows(KqmlAgentRegistrationFailure.class,
            () -> new KqmlAgent("no-threads", 0));
        assertEquals("Must register agent no-threads with at least one thread, noThreads was 0", e.getMessage());

        // Names under the reserved .invalid domain never resolve, so the ANS cannot be reached and
        // registration fails.
        assertThrows(KqmlAgentRegistrationFailure.class,
            () -> new KqmlAgent("no-ans", 1, "no-such-host.invalid"));

        // The property is cleared in finally, so later agents in this JVM are not pointed at the
        // unreachable host.
        System.setProperty("ANS_HOST", "no-such-host.invalid");
        try {
            assertThrows(KqmlAgentRegistrationFailure.class, () -> new KqmlAgent("no-ans-property"));
        } finally {
            System.clearProperty("ANS_HOST");
        }

        KqmlAgent first = new KqmlAgent("taken-name", 1);
        try {
            // A second registration under a name that is still held is refused by the ANS. Its
            // sorry response shows up in the exception message.
            e = assertThrows(KqmlAgentRegistrationFailure.class, () -> new KqmlAgent("taken-name", 1));
            assertTrue(e.getMessage(), e.getMessage().startsWith("Register agent response is sorry"));
        } finally {
            first.shutdown();
        }
    }

    @Test(timeout = 20000)
    public void shutdownUnregistersAndEndsTheAgentThreads() throws Exception {
        KqmlAgent agent = new KqmlAgent("shutdown-test", 2);
        KqmlAgent other = new KqmlAgent("shutdown-other", 1);
        try {
            agent.registerHandler("ask-if", msg -> Reply.reply("up"));
            assertEquals("up", other.sendMsgAndAwaitReply("ask-if", "?", "shutdown-test").getContents());

            agent.shutdown();
            assertFalse(agent.agentActive());
            // join works because KqmlAgent is a Thread. Within five seconds of shutdown, its
            // listener thread must have ended.
            agent.join(5000);
            assertFalse("listener thread still alive", agent.isAlive());

            // A fresh agent that never reached shutdown-test asks the ANS, learns the name is
            // gone, and sendMessage throws at once.
            KqmlAgent late = new KqmlAgent("shutdown-late", 1);
            try {
                InvalidKQMLMsgException e = assertThrows(InvalidKQMLMsgException.class,
                    () -> late.sendMessage("tell", "hello", "shutdown-test"));
                assertEquals("destination agent unknown `shutdown-test'", e.getMessage());
            } finally {
                late.shutdown();
            }

            // a new agent under the name: the dead connection is dropped, the ANS asked again
            KqmlAgent restarted = new KqmlAgent("shutdown-test", 1);
            try {
                restarted.registerHandler("ask-if", msg -> Reply.reply("restarted"));
                String answer = null;
                // Makes up to four attempts with a one-second wait each. A KqmlIOException or
                // timeout from the dead connection is swallowed and the loop tries again; the
                // first answer ends it.
                for (int i = 0; i < 4 && answer == null; i++) {
                    try {
                        answer = other.sendMsgAndAwaitReply("ask-if", "?", "shutdown-test", 1000).getContents();
                    } catch (KqmlIOException | KQMLMsgTimeout e) {
                        // the first sends still go to the old connection
                    }
                }
                assertEquals("restarted", answer);
            } finally {
                restarted.shutdown();
            }
        } finally {
            // other is shut down last because it is still sending after the restart.
            other.shutdown();
        }
    }

    @Test(timeout = 60000)
    public void programEndsAfterItsAgentsShutDown() throws Exception {
        // stderr is merged into the same file, so exceptions from the child show up in the text
        // checked below.
        File out = new File("target/example.out");
        Process example = new ProcessBuilder(Ans.JAVA, "-cp", "target/classes", "examples/StringServer.java")
            .redirectErrorStream(true).redirectOutput(out).start();
        try {
            // Waits up to 40 seconds. destroyForcibly in finally ends a child that hangs, and
            // exitValue is read only after that.
            assertTrue("example did not end", example.waitFor(40, TimeUnit.SECONDS));
        } finally {
            example.destroyForcibly();
        }
        String printed = new String(Files.readAllBytes(out.toPath()));
        assertEquals(printed, 0, example.exitValue());
        assertTrue(printed, printed.contains("reply: HELLO, STRING-SERVER"));
        // Splitting on the marker gives one piece more than its count, so at most two "Accept
        // Exception" lines are tolerated.
        assertTrue(printed, printed.split("Accept Exception").length <= 3);
    }
}
