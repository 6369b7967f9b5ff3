/*
 * Runs the HTTP server from StandInServer on a free port, writing into a new temp directory. It
 * points the JVM-wide http.proxyHost and http.proxyPort at that server, so plain HTTP requests
 * from the code under test go there. stop and start may be called again, and each start takes a
 * new port and resets the proxy port.
 */
package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The stand-in server for a test, with the JVM's HTTP proxy pointed at it.
 */
public class StandIn {
    /**
     * Created once per StandIn and kept across stop and start, so rows sent after a restart land
     * beside earlier output.
     */
    public final File folder;
    private HttpServer server;

    public StandIn() throws IOException {
        folder = Files.createTempDirectory("standin").toFile();
        start();
    }

    public void start() throws IOException {
        server = StandInServer.start(0, folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. Idling the main looper each round runs posted
        // work the condition may depend on, and the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
