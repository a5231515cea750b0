/*
 * Three agents are shared by all tests: msg-server, whose handlers cover several performatives;
 * msg-third, which answers ask-if; and msg-client, which sends. A handler's Reply is sent back,
 * and an exception becomes sorry "Application exception: ...". A null result sends nothing, so the
 * requester times out, and a performative with no handler gets an error. Before each test, the
 * JUnit thread is registered with the agents that send from it, since an unregistered thread gets
 * no reply.
 */
package kqml;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Jobs 2 (handlers), 3 (one-way send), 4 (request and reply), 5 (typed content),
 *  10 (SQL-style send) and 14 (replies). */
public class MessagingTest {

    static KqmlAgent server, third, client;
    /**
     * The tell handler queues either the decoded content or the wrapper exception, so next() hands
     * the test whichever arrived.
     */
    static final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void agents() throws Exception {
        Ans.start();
        // The server uses the constructor without a thread count; the other two agents are given
        // counts.
        server = new KqmlAgent("msg-server");
        third = new KqmlAgent("msg-third", 1);
        client = new KqmlAgent("msg-client", 2);
        // Registered as "ASK-IF" but answers the lower-case "ask-if" requests below, so handler
        // lookup ignores case.
        server.registerHandler("ASK-IF", msg -> Reply.reply(msg.getContents().toUpperCase()));
        server.registerHandler("ask-one", msg -> { throw new IllegalStateException("boom"); });
        server.registerHandler("ask-all", msg -> null);
        server.registerHandler("tell", msg -> {
            try {
                received.add(msg.getMessageObject());
            } catch (InvalidKrilWrapperException e) {
                received.add(e);
            }
            return null;
        });
        // Sends from the handler's own dispatch thread and waits for msg-third, then wraps its
        // content. Any KqmlException becomes a sorry reply.
        server.registerHandler("ask-about", msg -> {
            try {
                return Reply.reply("via third: "
                    + server.sendMsgAndAwaitReply("ask-if", msg.getContents(), "msg-third").getContents());
            } catch (KqmlException e) {
                return Reply.sorry(e.getMessage());
            }
        });
        server.registerHandler("ask-in", msg -> {
            try {
                // 4000000000 is outside int range but is accepted as a long. sendErrors shows that
                // 1L << 33 is refused.
                Reply r = Reply.tell(new long[] {7, 4000000000L});
                r.setKeywordValue(":ontology", "numbers");
                return r;
            } catch (InvalidLongInputException e) {
                return Reply.sorry(e.getMessage());
            }
        });
        third.registerHandler("ask-if", msg -> Reply.reply("third " + msg.getContents()));
    }

    @AfterClass
    public static void shutdown() {
        // The client goes first because it holds connections to the other two.
        client.shutdown();
        third.shutdown();
        server.shutdown();
    }

    @Rule
    public Timeout timeout = Timeout.seconds(20);

    @Before
    public void register() {
        // the timeout runs each test in a thread of its own
        client.registerThread();
        third.registerThread();
    }

    @Test
    public void handlersAnswerByPerformative() throws Exception {
        Message m = client.sendMsgAndAwaitReply("ask-if", "hello", "msg-server");
        assertTrue(m.perfIsReply());
        assertEquals("HELLO", m.getContents());

        // achieve has no handler, so the server answers with an error and fixed text instead of
        // leaving the client to time out.
        m = client.sendMsgAndAwaitReply("achieve", "x", "msg-server");
        assertTrue(m.perfIsError());
        assertEquals("Can't handle performative `achieve'", m.getContents());

        m = client.sendMsgAndAwaitReply("ask-one", "x", "msg-server");
        assertTrue(m.perfIsSorry());
        assertEquals("Application exception: boom", m.getContents());

        long start = System.currentTimeMillis();
        // ask-all returns null, so no reply comes. Finishing under 5 s shows the 1000 ms timeout
        // given here is used.
        assertThrows(KQMLMsgTimeout.class, () -> client.sendMsgAndAwaitReply("ask-all", "x", "msg-server", 1000));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void sentContentArrivesWithItsType() throws Exception {
        // Each content type comes back from getMessageObject as a fixed Java type. A String stays
        // a String, and a Vector arrives as String[] like an array does. An int becomes an Integer
        // and int[] becomes Integer[]; a long becomes a Long and long[] becomes Long[].
        client.sendMessage("tell", "plain text", "msg-server");
        assertEquals("plain text", next());
        client.sendMessage("tell", new String[] {"a", "bb", "c c"}, "msg-server");
        assertArrayEquals(new String[] {"a", "bb", "c c"}, (String[]) next());
        client.sendMessage("tell", new Vector<>(Arrays.asList("x", "yz")), "msg-server");
        assertArrayEquals(new String[] {"x", "yz"}, (String[]) next());
        client.sendMessage("tell", 42, "msg-server");
        assertEquals(42, next());
        client.sendMessage("tell", new int[] {1, -2, 3}, "msg-server");
        assertArrayEquals(new Integer[] {1, -2, 3}, (Integer[]) next());
        client.sendMessage("tell", 4000000000L, "msg-server");
        assertEquals(4000000000L, next());
        client.sendMessage("tell", new long[] {5, 6}, "msg-server");
        assertArrayEquals(new Long[] {5L, 6L}, (Long[]) next());
    }

    @Test
    public void sendErrors() throws Exception {
        // An unknown destination is reported when sending, as an exception, not as a reply.
        InvalidKQMLMsgException e = assertThrows(InvalidKQMLMsgException.class,
            () -> client.sendMessage("tell", "hello", "nobody-here"));
        assertEquals("destination agent unknown `nobody-here'", e.getMessage());
        // 1L << 33 is 8589934592; it is refused on its own and inside a long[].
        assertThrows(InvalidLongInputException.class, () -> client.sendMessage("tell", 1L << 33, "msg-server"));
        assertThrows(InvalidLongInputException.class,
            () -> client.sendMessage("tell", new long[] {1, -(1L << 33)}, "msg-server"));
    }

    @Test
    public void receiverIsLookedUpOnceThenItsConnectionReused() throws Exception {
        KqmlAgent target = new KqmlAgent("reuse-target", 1);
        try {
            BlockingQueue<String> got = new LinkedBlockingQueue<>();
            target.registerHandler("tell", msg -> { got.add(msg.getContents()); return null; });
            // The first send makes the client look the target up through the ANS and open a
            // connection to it.
            client.sendMessage("tell", "first", "reuse-target");
            assertEquals("first", got.poll(10, TimeUnit.SECONDS));

            // the ANS forgets the target; the client still reaches it
            try (Socket ans = Ans.connect()) {
                OutputStream out = ans.getOutputStream();
                // Raw KQML text is written to the ANS socket to unregister the target without
                // going through the target itself.
                out.write("(unregister :sender test :content \"reuse-target\")".getBytes());
                out.flush();
                // The pause gives the ANS time to act on the unregister before the socket closes.
                Thread.sleep(300);
            }
            // third never reached the target, so its lookup fails. The client keeps its existing
            // connection, so its next send still arrives.
            assertThrows(InvalidKQMLMsgException.class, () -> third.sendMessage("tell", "x", "reuse-target"));
            client.sendMessage("tell", "second", "reuse-target");
            assertEquals("second", got.poll(10, TimeUnit.SECONDS));
        } finally {
            target.shutdown();
        }
    }

    @Test
    public void requestsFromEveryKindOfThread() throws Exception {
        // a handler asking a third agent from its dispatch thread
        assertEquals("via third: third q", client.sendMsgAndAwaitReply("ask-about", "q", "msg-server").getContents());

        Vector<String> words = new Vector<>(Arrays.asList("ab", "c"));
        // Vector content goes out as its words, each followed by a space, and is then upper-cased:
        // "AB C ". The explicit-timeout form gives the same result.
        assertEquals("AB C ", client.sendMsgAndAwaitReply("ask-if", words, "msg-server").getContents());
        assertEquals("AB C ", client.sendMsgAndAwaitReply("ask-if", words, "msg-server", 5000).getContents());

        // a thread that did not call registerThread() gets no reply
        Object[] outcome = new Object[1];
        // The thread stores its reply or exception in outcome. The join waits at most 10 s, and
        // only a KQMLMsgTimeout passes.
        Thread unregistered = new Thread(() -> {
            try {
                outcome[0] = client.sendMsgAndAwaitReply("ask-if", "hi", "msg-server");
            } catch (Exception e) {
                outcome[0] = e;
            }
        });
        unregistered.start();
        unregistered.join(10000);
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof KQMLMsgTimeout);

        // a registered thread gets its reply while another thread joins it
        Thread registered = new Thread(() -> {
            // registerThread is called inside the new thread, before it sends, so the reply
            // reaches it.
            client.registerThread();
            try {
                outcome[0] = client.sendMsgAndAwaitReply("ask-if", "hi", "msg-server").getContents();
            } catch (Exception e) {
                outcome[0] = e;
            }
        });
        registered.start();
        registered.join(10000);
        assertEquals("HI", outcome[0]);
    }

    @Test
    public void defaultWaitComesFromKqmlTimeout() throws Exception {
        // KQML_TIMEOUT is read when the agent is constructed. Clearing it right afterwards keeps
        // it away from other agents while impatient keeps the short wait.
        System.setProperty("KQML_TIMEOUT", "1");
        KqmlAgent impatient;
        try {
            impatient = new KqmlAgent("msg-impatient", 1);
        } finally {
            System.clearProperty("KQML_TIMEOUT");
        }
        try {
            long start = System.currentTimeMillis();
            assertThrows(KQMLMsgTimeout.class, () -> impatient.sendMsgAndAwaitReply("ask-all", "x", "msg-server"));
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            impatient.shutdown();
        }
    }

    @Test
    public void replyCarriesTypedContentAndKeywords() throws Exception {
        // The ask-in reply keeps the tell performative and the :ontology keyword set on the Reply,
        // and its long[] content arrives as Long[].
        Message m = client.sendMsgAndAwaitReply("ask-in", "numbers", "msg-server");
        assertEquals("tell", m.getPerformative());
        assertEquals("numbers", m.getKeywordValue(":ontology"));
        assertArrayEquals(new Long[] {7L, 4000000000L}, (Long[]) m.getMessageObject());
    }

    @Test
    public void malformedKrilWrapper() throws Exception {
        // Each pair is a :kril-wrapper value and a content string. Every pair is malformed, so
        // getMessageObject must throw.
        for (String[] bad : new String[][] {{"Q:1", "x"}, {"S:2:1", "x"}, {"S:2:1:1", "x"}, {"L:1", "abc"}, {"", "x"}}) {
            Message m = new Message("tell", bad[1], "msg-server", client);
            m.setKeywordValue(":kril-wrapper", bad[0]);
            assertThrows(bad[0], InvalidKrilWrapperException.class, m::getMessageObject);
        }
    }

    @Test
    public void sqlSend() throws Exception {
        // KqmlSql refuses a null agent. sqlSend returns the reply message, or null when the
        // destination is unknown, instead of throwing.
        assertThrows(InvalidKqmlAgentException.class, () -> new KqmlSql(null));
        KqmlSql sql = new KqmlSql(client);
        assertEquals("SELECT 1", sql.sqlSend("ask-if", "select 1", "msg-server").getContents());
        assertEquals("A B ", sql.sqlSend("ask-if", new Vector<>(Arrays.asList("a", "b")), "msg-server").getContents());
        assertNull(sql.sqlSend("ask-if", "select 1", "nobody-here"));
        assertNull(sql.sqlSend("ask-if", new Vector<>(Arrays.asList("a")), "nobody-here"));
    }

    private static Object next() throws InterruptedException {
        // Waits up to 10 s for the tell handler, and fails the test if nothing was queued.
        Object o = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing received", o);
        return o;
    }
}
