// Stand-in for the KQML Agent Name Server (ANS), for running and testing the
// kqml library where no real ANS is at hand. Not part of the library.
//
// Listens on TCP port 5500 on all addresses and answers the three requests the
// library sends over an agent's ANS connection:
//   register   (NAME HOST:PORT:)  -> reply, or sorry when NAME is taken or unreadable
//   ask-one    NAME               -> reply "NAME:HOST:PORT:", or sorry when unknown
//   unregister NAME               -> no answer
// Each answer carries the request's :kqml-msg-id and its :reply-with as :in-reply-to.
// Names registered over a connection are forgotten when that connection closes.
//
// Run: java stubs/AnsServer.java

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class AnsServer {

    static final int PORT = 5500;
    static final Map<String, String> registry = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(PORT, 50);
        System.out.println("ANS stand-in listening on port " + PORT);
        while (true) {
            Socket sock = server.accept();
            new Thread(() -> serve(sock)).start();
        }
    }

    static void serve(Socket sock) {
        Map<String, String> own = new HashMap<>();
        try (Socket s = sock) {
            PushbackReader in = new PushbackReader(new BufferedReader(
                new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
            Map<String, String> msg;
            while ((msg = readMessage(in)) != null) {
                String answer = handle(msg, own);
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            own.forEach((name, addr) -> registry.remove(name, addr));
        }
    }

    // Returns the answer's text, or null for no answer.
    static String handle(Map<String, String> msg, Map<String, String> own) {
        String perf = msg.get("").toLowerCase();
        String content = msg.getOrDefault(":content", "").trim();
        String perfOut = "sorry";
        String answer = "unknown request " + perf;
        if (perf.equals("register")) {
            String[] parts = content.replaceAll("^\\(|\\)$", "").trim().split("\\s+");
            answer = "cannot register `" + content + "'";
            if (content.startsWith("(") && parts.length == 2
                    && registry.putIfAbsent(parts[0], parts[1]) == null) {
                own.put(parts[0], parts[1]);
                perfOut = "reply";
                answer = parts[0] + " " + parts[1];
                System.out.println("register " + answer);
            }
        } else if (perf.equals("ask-one")) {
            String addr = registry.get(content);
            answer = content + " not registered";
            if (addr != null) {
                perfOut = "reply";
                answer = content + ":" + addr;
            }
        } else if (perf.equals("unregister")) {
            String addr = registry.remove(content);
            if (addr != null) {
                own.remove(content, addr);
                System.out.println("unregister " + content);
            }
            return null;
        }
        StringBuilder text = new StringBuilder("(" + perfOut + " :sender \"ANS\"");
        if (msg.get(":sender") != null)
            text.append(" :receiver ").append(quote(msg.get(":sender")));
        if (msg.get(":reply-with") != null)
            text.append(" :in-reply-to ").append(quote(msg.get(":reply-with")));
        if (msg.get(":kqml-msg-id") != null)
            text.append(" :kqml-msg-id ").append(quote(msg.get(":kqml-msg-id")));
        return text.append(" :content ").append(quote(answer)).append(")").toString();
    }

    static String quote(String s) {
        return s.indexOf('"') < 0 ? "\"" + s + "\"" : "#" + s.length() + "\"" + s;
    }

    // Reads one message as performative (key "") and keyword values;
    // null at end of stream. Anything before the opening parenthesis
    // (such as a start token) is skipped.
    static Map<String, String> readMessage(PushbackReader in) throws IOException {
        int c;
        while ((c = in.read()) != '(') {
            if (c < 0)
                return null;
        }
        Map<String, String> msg = new HashMap<>();
        msg.put("", readExpression(in));
        String key;
        while ((key = readExpression(in)) != null) {
            msg.put(key.toLowerCase(), readExpression(in));
        }
        return msg;
    }

    // Reads one expression; strings come back without their quotes.
    // Returns null at a closing parenthesis.
    static String readExpression(PushbackReader in) throws IOException {
        int c = in.read();
        while (c >= 0 && Character.isWhitespace(c))
            c = in.read();
        if (c < 0)
            throw new EOFException();
        StringBuilder b = new StringBuilder();
        switch (c) {
            case ')':
                return null;
            case '(':
                String e;
                List<String> items = new ArrayList<>();
                while ((e = readExpression(in)) != null)
                    items.add(e);
                return "(" + String.join(" ", items) + ")";
            case '\'': case '`': case ',':
                return (char) c + readExpression(in);
            case '"':
                while ((c = in.read()) != '"') {
                    if (c < 0)
                        throw new EOFException();
                    b.append((char) c);
                    if (c == '\\')
                        b.append((char) in.read());
                }
                return b.toString();
            case '#':
                while (Character.isDigit(c = in.read()))
                    b.append((char) c);
                if (c == '"' && b.length() > 0) {
                    char[] chars = new char[Integer.parseInt(b.toString())];
                    for (int i = 0; i < chars.length; i++) {
                        if ((c = in.read()) < 0)
                            throw new EOFException();
                        chars[i] = (char) c;
                    }
                    return new String(chars);
                }
                if (c >= 0)
                    in.unread(c);
                return "#" + b;
            default:
                while (c >= 0 && !Character.isWhitespace(c) && "()\"".indexOf(c) < 0) {
                    b.append((char) c);
                    c = in.read();
                }
                if (c >= 0)
                    in.unread(c);
                return b.toString();
        }
    }
}
