/*
 * Test support that runs each stub as its own JVM, launching the single-file source with a port
 * and an API key as arguments. It returns the ports, or a Json configuration pointing at both
 * stubs. The two port fields start at zero and are set on first use, so each free-port stub starts
 * at most once per JVM. config reaches the message service through messageServicePort.
 * startDefaults uses the fixed values of default.config under its own flag, independently of the
 * free-port processes.
 */
package io.aldaza;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the stand-ins of stubs/ as child processes on free ports, once for all tests, and stops
 * them when the tests end.
 */
public class StubServices {

    public static final String MSG_API_KEY = "0123456789abcdef0123456789abcdef" + "fedcba9876543210fedcba9876543210";

    public static final String KDS_API_KEY = "kds-test-api-key";

    /**
     * Zero means that stub has not been started; after starting, the field holds the port the stub
     * was given.
     */
    private static int messageServicePort = 0;
    private static int kdsPort = 0;
    private static boolean defaultsStarted = false;

    public static synchronized int messageServicePort() {
        if (messageServicePort == 0) messageServicePort = start("stubs/MessageService.java", freePort(), MSG_API_KEY);
        return messageServicePort;
    }

    /**
     * A configuration that points at both stand-ins.
     */
    public static synchronized Json config() {
        if (kdsPort == 0) kdsPort = start("stubs/KDS.java", freePort(), KDS_API_KEY);
        return new Json().set("kds_root_certificate", "stubs/kds.pem").set("kds_host", "localhost").set("kds_port", kdsPort)
                .set("kds_api_key", KDS_API_KEY).set("kds_cache_expiration", 3600).set("msg_host", "localhost")
                .set("msg_port", messageServicePort()).set("msg_api_key", MSG_API_KEY);
    }

    /**
     * Starts both stand-ins on the ports and with the API keys of default.config.
     */
    public static synchronized void startDefaults() throws IOException {
        if (defaultsStarted) return;
        Json config = Json.parse(Files.readAllBytes(Paths.get("default.config")));
        start("stubs/KDS.java", config.get("kds_port").toInt(), config.get("kds_api_key").toString());
        start("stubs/MessageService.java", config.get("msg_port").toInt(), config.get("msg_api_key").toString());
        defaultsStarted = true;
    }

    /**
     * Binds an ephemeral port and closes it again to learn a port that is free at that moment; the
     * stub binds it afterwards.
     */
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int start(String source, int port, String apiKey) {
        try {
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            // Runs java with the source file, port and key, using the same Java installation as
            // the tests; stderr goes to the test console and stdout is read below.
            Process process = new ProcessBuilder(java, source, Integer.toString(port), apiKey)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Makes sure every started child is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // The stand-in prints one line once it listens.
            if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() == null) {
                // readLine blocks until the first line arrives, so a null here means stdout closed
                // first, as it does when the child exits before listening.
                throw new IllegalStateException(source + " did not start.");
            }
            return port;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
