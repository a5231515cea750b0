package kqml;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Starts the ANS stand-in (stubs/AnsServer.java) for the tests, unless an
 * ANS already answers on port 5500; the stand-in ends with the test JVM.
 */
class Ans {

    static final int PORT = 5500;
    /** The java command of the JVM running the tests. */
    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    private static Process process;

    static synchronized void start() throws Exception {
        // An ANS already listening on the port is used instead of starting another.
        if (process != null || answers())
            return;
        process = new ProcessBuilder(JAVA, "stubs/AnsServer.java")
            .redirectErrorStream(true).redirectOutput(new File("target/ans.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits up to 300 × 100 ms = 30 s for the port to accept connections.
        for (int i = 0; i < 300 && !answers(); i++)
            Thread.sleep(100);
        if (!answers())
            throw new IllegalStateException("ANS stand-in did not start, see target/ans.log");
    }

    /** Opens a plain socket to the ANS, as a peer that is no agent. */
    static Socket connect() throws IOException {
        return new Socket(InetAddress.getLocalHost(), PORT);
    }

    private static boolean answers() {
        try (Socket s = connect()) {
            // The socket is closed at once; only whether the connect succeeds matters.
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
