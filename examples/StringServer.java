import kqml.Handler;
import kqml.KqmlAgent;
import kqml.KqmlKeywords;
import kqml.Message;
import kqml.Reply;

/**
 * Example: a string-server agent answering ask-if requests with the
 * content in upper case, and a second agent that asks it.
 * Run with the ANS running: java -cp target/classes examples/StringServer.java
 */
public class StringServer implements Handler, KqmlKeywords {

    public Reply handler(Message msg) {
        return Reply.reply(msg.getContents().toUpperCase());
    }

    public static void main(String[] args) throws Exception {
        KqmlAgent server = new KqmlAgent("string-server");
        server.registerHandler(ASK_IF, new StringServer());

        KqmlAgent client = new KqmlAgent("string-client");
        Message answer = client.sendMsgAndAwaitReply(ASK_IF, "hello, string-server", "string-server");
        System.out.println(answer.getPerformative() + ": " + answer.getContents());

        client.shutdown();
        server.shutdown();
    }
}
