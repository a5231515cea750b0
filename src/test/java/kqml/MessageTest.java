/*
 * Builds messages against a live agent and checks four things: the performative tests, equality by
 * message id, distinct ids when many threads create messages at once, and the printed layout with
 * and without a line-width limit.
 */
package kqml;

import static org.junit.Assert.*;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.Test;

/** Job 13: messages built, inspected and printed. */
public class MessageTest {

    @Test(timeout = 20000)
    public void buildInspectCompareAndPrint() throws Exception {
        Ans.start();
        KqmlAgent agent = new KqmlAgent("message-test", 1);
        try {
            Message m = new Message("ask-if", "a fairly long content string", "someone", agent);
            m.setKeywordValue(":ontology", "greetings");
            // ask-if counts as none of reply, sorry or error. After setPerformative("REPLY") it
            // counts as a reply despite the upper case, and null is refused.
            assertFalse(m.perfIsReply() || m.perfIsSorry() || m.perfIsError());
            m.setPerformative("REPLY");
            assertTrue(m.perfIsReply());
            assertThrows(InvalidKQMLMsgException.class, () -> m.setPerformative(null));

            Message same = new Message("tell", "other", "else", agent);
            // Copying the id makes messages equal even when their performative, content and
            // receiver differ. A message with the original fields but a fresh id is not equal.
            same.setKeywordValue(":kqml-msg-id", m.getKqmlMsgId());
            assertEquals(m, same);
            assertNotEquals(m, new Message("ask-if", "a fairly long content string", "someone", agent));

            // ids made at once in several threads are all different
            Set<String> ids = ConcurrentHashMap.newKeySet();
            // Four threads each create 20000 messages and add their ids to a concurrent set. Any
            // duplicate id, or an exception that stops a thread early, leaves fewer than 80000
            // entries.
            Thread[] threads = new Thread[4];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread(() -> {
                    try {
                        for (int j = 0; j < 20000; j++)
                            ids.add(new Message("tell", "x", "someone", agent).getKqmlMsgId());
                    } catch (InvalidKQMLMsgException e) {
                        // fewer ids: the count below fails
                    }
                });
                threads[i].start();
            }
            for (Thread t : threads)
                t.join();
            assertEquals(4 * 20000, ids.size());

            String text = m.toString();
            // toString puts the performative on the first line. Each keyword follows, indented
            // five spaces, with its value and that value's length: 28 for the content.
            assertTrue(text, text.startsWith("REPLY\n"));
            assertTrue(text, text.contains("\n     :content a fairly long content string 28"));
            assertTrue(text, text.contains("\n     :ontology greetings 9"));
            assertTrue(text, text.contains("\n     :sender message-test 12"));

            // toString(30) keeps every line within 30 characters. A long value is cut and ends in
            // "..", while the length still shows the full 28.
            String shortText = m.toString(30);
            assertTrue(shortText, shortText.contains("\n     :content a fairly lo.. 28"));
            for (String line : shortText.split("\n"))
                assertTrue(line, line.length() <= 30);
        } finally {
            agent.shutdown();
        }
    }
}
