/*
 * Gives each Robolectric test a fresh app and a local web server. Before each test, setUpApp
 * clears static fields of the app's singletons and two task fields of FeedsActivity by reflection.
 * It also swaps the default HTTPS socket factory for one that refuses every connection, and starts
 * an HTTP server on a free port. Tests register pages with serve or serveFile, which store a
 * content type and bytes in a map that the server reads by request path, and they build links with
 * url. waitFor polls a condition while draining the main looper, so results posted from background
 * threads can arrive. tearDownApp stops the refresh, shuts the server and restores the saved
 * socket factory.
 */
package testutil;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import app.dortetor.FeedsManager;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: resets the app's singletons, and serves pages from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;
    private HttpServer server;
    private SSLSocketFactory tls;
    /**
     * Each value holds two entries: the content type as a String, then the body as a byte[]. The
     * map is concurrent because the server thread reads it while the test thread writes to it.
     */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();

    @Before
    public void setUpApp() throws Exception {
        // Sets the static "instance" field of each class to null, so the next getInstance builds a
        // new object and no state carries over between tests. A missing class or field throws,
        // failing the test setup.
        reset("app.database.DatabaseHelper", "app.dortetor.FeedsManager", "app.dortetor.AppPreferences",
                "app.dortetor.RegistrationManager", "app.feed.ImageCache", "app.feed.parse.FeedParserRegistry");
        clear("ui.FeedsActivity", "feedAddTask");
        clear("ui.FeedsActivity", "feedUpdateTask");
        // The app tries https:// on the server's port after http://; with no TLS there it must fail
        // at once, as a closed https port would, instead of waiting on a plain HTTP server.
        tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is process-wide, so tearDownApp puts back the one saved above.
        // Without that, later tests would keep this refusing factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
            public String[] getDefaultCipherSuites() { return new String[0]; }
            public String[] getSupportedCipherSuites() { return new String[0]; }
            public Socket createSocket(Socket s, String host, int port, boolean close) throws IOException { throw new IOException("no TLS"); }
            public Socket createSocket(String host, int port) throws IOException { throw new IOException("no TLS"); }
            public Socket createSocket(String host, int port, InetAddress a, int p) throws IOException { throw new IOException("no TLS"); }
            public Socket createSocket(InetAddress host, int port) throws IOException { throw new IOException("no TLS"); }
            public Socket createSocket(InetAddress host, int port, InetAddress a, int p) throws IOException { throw new IOException("no TLS"); }
        });
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port. url reads the real port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath leaves out the query string, so a request for "/rss.xml?again" gets the page
            // stored under "/rss.xml".
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            if (page == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = (byte[]) page[1];
                exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
                // The Content-Length is the exact byte count, so writing the body and closing the
                // stream completes the response.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDownApp() {
        FeedsManager.getInstance(context).stopRefresh();
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls);
    }

    private static void reset(String... classNames) throws Exception {
        for (String name : classNames) {
            clear(name, "instance");
        }
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        // A null target works only for static fields; an instance field would throw here.
        field.set(null, null);
    }

    /** Serves body under path with the given content type; returns its URL. */
    protected String serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves bytes (e.g. an image) under path; returns its URL. */
    protected String serve(String path, String contentType, byte[] body) {
        // Replaces any page already stored at path, so a test can change what a URL returns
        // between fetches.
        pages.put(path, new Object[] { contentType, body });
        return url(path);
    }

    /** Serves a test resource (src/test/resources/feeds) under path; returns its URL. */
    protected String serveFile(String path, String contentType, String resource) throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/feeds/" + resource)) {
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("${server}", url(""));
            return serve(path, contentType, body);
        }
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Holds FeedsManager's read lock, so that loading feeds waits until the caller unlocks it. */
    protected Lock heldFeedsLock() throws Exception {
        Field field = FeedsManager.class.getDeclaredField("readLock");
        field.setAccessible(true);
        // getInstance here returns the manager of the current test, because setUpApp has already
        // cleared the previous one.
        Lock lock = (Lock) field.get(FeedsManager.getInstance(context));
        lock.lock();
        return lock;
    }

    /** Runs the main looper, and waits for background work, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows the condition up to 20 seconds. fail throws an AssertionError, which also ends
        // the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep gives background threads time to run. idle then runs everything queued on
            // the main looper, including callbacks those threads posted.
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
