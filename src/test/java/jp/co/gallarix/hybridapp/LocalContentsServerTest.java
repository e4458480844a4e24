/*
 * Runs the native-backed local content server over a fresh "www" folder before each test and stops
 * it after each one, querying it over loopback with HttpURLConnection. The tests check that a
 * directory URL serves its index.html with an HTML content type and the configured extra header,
 * and that a missing file and an encoded parent-directory path both get 404, still with that
 * header. They also check that the server answers on a valid port after suspending and resuming.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs in Robolectric's sandbox like the app's tests: a JNI library loads in one class loader of
// a JVM, and the app's tests load it in the sandbox's.
@RunWith(RobolectricTestRunner.class)
public class LocalContentsServerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final byte[] page = "<html><body>hello</body></html>".getBytes(StandardCharsets.UTF_8);
    private LocalContentsServer server;
    private int port;

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("native_jni");
    }

    @Before
    public void start() throws Exception {
        File root = temp.newFolder("www");
        new File(root, "sub").mkdirs();
        Files.write(new File(root, "sub/index.html").toPath(), page);
        // secret.txt lies beside www, outside the served root, so the traversal request below has
        // a real file to reach unless paths are confined to the root.
        Files.write(new File(temp.getRoot(), "secret.txt").toPath(), page);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Test", "yes");
        // Of the constructor's arguments, this test sets only the root path and the header map;
        // every response, errors included, is expected to carry X-Test.
        server = new LocalContentsServer(root.getAbsolutePath(), "", new HashMap<>(), headers, null, false);
        // Port 0 is passed and a positive port must come back, so the server picks the port
        // itself; get() builds its URLs from the stored value.
        port = server.startListening(0);
        assertTrue(port > 0);
    }

    @After
    public void stop() {
        server.stopListening();
    }

    private HttpURLConnection get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1", port, path).openConnection();
        // Without these timeouts, a server that never answers would block the test run for good;
        // here each connect or read fails after 5 seconds.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    @Test
    public void servesFileWithHeadersAndContentType() throws Exception {
        // No file name is given, so "/sub/" must resolve to sub/index.html, whose bytes the body
        // is compared against.
        HttpURLConnection connection = get("/sub/");
        assertEquals(200, connection.getResponseCode());
        assertEquals("yes", connection.getHeaderField("X-Test"));
        assertTrue(connection.getContentType().startsWith("text/html"));
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(page, in.readAllBytes());
        }
    }

    @Test
    public void missingFileAndTraversalGive404() throws Exception {
        HttpURLConnection missing = get("/nothing.html");
        assertEquals(404, missing.getResponseCode());
        assertEquals("yes", missing.getHeaderField("X-Test"));
        // %2e%2e is an encoded "..", so once decoded this path climbs from sub past www to
        // secret.txt; the 404 shows such segments do not leave the root.
        assertEquals(404, get("/sub/%2e%2e/%2e%2e/secret.txt").getResponseCode());
    }

    @Test
    public void answersAgainAfterSuspendAndResume() throws Exception {
        server.suspendListening();
        // The port is read again because the test does not require resuming to reuse the old one.
        port = server.resumeListening();
        assertTrue(port > 0);
        assertEquals(200, get("/sub/index.html").getResponseCode());
    }
}
