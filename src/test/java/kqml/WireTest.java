/*
 * Plays a peer that is not an agent: it writes KQML text straight to an agent's port and reads the
 * reply text back one character at a time. The agent's tell handler queues the parsed message and
 * answers "ok". One test checks how the text is parsed and how the reply is written. The other
 * checks that an unparsable message draws an error reply.
 */
package kqml;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Job 6: a peer writing raw KQML text to an agent's port. */
public class WireTest {

    static KqmlAgent agent;
    static final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

    @Rule
    public Timeout timeout = Timeout.seconds(20);

    @BeforeClass
    public static void start() throws Exception {
        Ans.start();
        // The agent uses one thread; its port is read back from toString by connect().
        agent = new KqmlAgent("wire-agent", 1);
        agent.registerHandler("tell", msg -> { received.add(msg); return Reply.reply("ok"); });
    }

    @AfterClass
    public static void shutdown() {
        agent.shutdown();
    }

    @Test
    public void rawKqmlIsParsedAndAnswered() throws Exception {
        try (Socket peer = connect()) {
            // The junk before "(" is skipped. "c:\\\\" in Java source is c:\\ on the wire and
            // keeps both backslashes once the quotes are removed. #3" takes exactly three
            // characters, so the ")" in x)y does not close a list. #5" gives the :note value "(x
            // y)" as it stands.
            write(peer, "!@#$%(tell :sender raw-peer :reply-with r1 :path \"c:\\\\\" :language KIF\n"
                + "  :content '(a `(b ,c) \"q s\" #3\"x)y) :note #5\"(x y))");
            Message m = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(m);
            assertEquals("tell", m.getPerformative());
            assertEquals("raw-peer", m.getSender());
            assertEquals("c:\\\\", m.getKeywordValue(":path"));
            assertEquals("KIF", m.getKeywordValue(":language"));
            assertEquals("'(a `(b ,c) \"q s\" #3\"x)y)", m.getContents());
            assertEquals("(x y)", m.getKeywordValue(":note"));

            // The reply names the request's :reply-with value in :in-reply-to and quotes both that
            // value and the content.
            String reply = readReply(peer);
            assertTrue(reply, reply.startsWith("(reply "));
            assertTrue(reply, reply.contains(":in-reply-to \"r1\""));
            assertTrue(reply, reply.contains(":content \"ok\""));
        }
    }

    @Test
    public void unknownCharacterGetsAnErrorReply() throws Exception {
        try (Socket peer = connect()) {
            // "[" is not a valid token. The reply still carries in-reply-to r2, taken from the
            // :reply-with read before the bad token.
            write(peer, "(tell :sender raw-peer :reply-with r2 :content [oops])");
            String reply = readReply(peer);
            assertTrue(reply, reply.startsWith("(error "));
            assertTrue(reply, reply.contains(":in-reply-to \"r2\""));
            assertTrue(reply, reply.contains(":content \"invalid token parse error\""));
        }
    }

    private static Socket connect() throws Exception {
        // toString() is name:host:port:
        Socket s = new Socket(InetAddress.getLocalHost(), Integer.parseInt(agent.toString().split(":")[2]));
        // A 10 s read timeout makes a missing reply throw instead of blocking readReply.
        s.setSoTimeout(10000);
        return s;
    }

    private static void write(Socket s, String text) throws Exception {
        s.getOutputStream().write(text.getBytes());
        s.getOutputStream().flush();
    }

    private static String readReply(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        StringBuilder b = new StringBuilder();
        int c;
        // Reads until the collected text ends with ")" or the stream ends. None of the replies
        // expected here has an earlier ")".
        while (!b.toString().endsWith(")") && (c = in.read()) >= 0)
            b.append((char) c);
        return b.toString();
    }
}
