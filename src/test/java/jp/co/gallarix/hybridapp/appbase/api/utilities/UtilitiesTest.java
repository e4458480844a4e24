/*
 * Drives the utilities API's download, upload and unzip through a page session against an
 * in-process HTTP server on a free loopback port, and also runs HttpUploader directly. startServer
 * sets up four paths: /file serves the payload, /upload keeps the request body in uploaded and
 * answers ok, /hold blocks until release is counted down, and /secret answers 401. The tests check
 * the files written under the cache directory, the request bodies, the progress calls made into
 * the page and the error codes. stopServer counts release down first, so no /hold handler is still
 * waiting when the server and its pool stop.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.gallarix.hybridapp.appbase.api.PageSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Download, upload and unzip as a page calls them, on a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * 100000 bytes, all set to 7 in startServer. The /file body and the second zip entry both
     * carry them, so written files can be compared byte for byte.
     */
    private final byte[] payload = new byte[100000];
    /**
     * Written on a server handler thread and read on the test thread.
     */
    private volatile String uploaded;
    /** /hold reads the request, then waits for release before it answers. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Each /hold handler releases one permit after reading its request, so acquire(2) returns only
     * once both held transfers have reached the server.
     */
    private final Semaphore held = new Semaphore(0);
    /**
     * Every held /hold request blocks its own thread, so the other requests need further threads
     * to run while it waits.
     */
    private final ExecutorService handlers = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        Arrays.fill(payload, (byte) 7);
        // Port 0 lets the system choose a free port; base reads it back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            // Declaring the exact length sends a Content-Length of 100000 ahead of the body.
            exchange.sendResponseHeaders(200, payload.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(payload);
            }
        });
        server.createContext("/upload", exchange -> {
            uploaded = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // 2 is the byte length of "ok".
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/hold", exchange -> {
            // Reads the whole body first, so an upload has sent everything before the test is let
            // on by held.
            exchange.getRequestBody().readAllBytes();
            held.release();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/secret", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.setExecutor(handlers);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Counting down first lets any /hold handler still waiting answer, so stop(0) and shutdown
        // leave no blocked thread.
        release.countDown();
        server.stop(0);
        handlers.shutdown();
    }

    @Test
    public void downloadUploadAndUnzipReportProgressAndAnswer() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("utilities", "u", "{}");
        File cache = page.activity.getCacheDir();

        page.invokeApi("u", "download", "t1", "{\"source\": \"" + base + "/file\", \"destination\": \"file:///cache/dl/f.bin\"}");
        JSONObject downloaded = page.success("t1").getJSONObject(0);
        assertEquals("file:///cache/dl/f.bin", downloaded.getString("destination"));
        assertEquals(200, downloaded.getInt("httpStatus"));
        assertArrayEquals(payload, Files.readAllBytes(new File(cache, "dl/f.bin").toPath()));
        // The second argument of the page's onDownloadProgress call names the source URL.
        assertEquals(base + "/file", page.pageCall("onDownloadProgress").getJSONObject(1).getString("source"));

        // Three parts: inline text with a filename, the file just downloaded, given by path, and
        // data sent as base64.
        page.invokeApi("u", "upload", "t2", "{\"destination\": \"" + base + "/upload\", \"source\": [{\"data\": \"abc\","
                + " \"name\": \"n\", \"filename\": \"f.txt\"}, {\"path\": \"file:///cache/dl/f.bin\", \"name\": \"bin\"},"
                + " {\"data\": \"abcd\", \"name\": \"b\", \"base64\": true}]}");
        assertEquals("ok", page.success("t2").getJSONObject(0).getString("response"));
        // Passing uploaded as the message prints the whole body if the check fails.
        assertTrue(uploaded, uploaded.contains("Content-Disposition: form-data; name=\"n\"; filename=\"f.txt\"\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\nabc\r\n"));
        assertTrue(uploaded.contains("name=\"bin\""));
        // All of the base64 text comes before the part's closing line break.
        assertTrue(uploaded, uploaded.contains("Content-Transfer-Encoding: base64\r\n\r\nYWJjZA==\r\n\r\n--"));
        assertEquals(base + "/upload", page.pageCall("onUploadProgress").getJSONObject(1).getString("destination"));

        // Builds the zip by hand with a top-level entry and a nested one, so unzip must create
        // out/sub itself.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(cache, "z.zip")))) {
            zip.putNextEntry(new ZipEntry("a.txt"));
            zip.write("first".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("sub/b.bin"));
            zip.write(payload);
        }
        page.invokeApi("u", "unzip", "t3", "{\"source\": \"file:///cache/z.zip\", \"destination\": \"file:///cache/out\"}");
        assertEquals("file:///cache/out", page.success("t3").getJSONObject(0).getString("destination"));
        assertArrayEquals(payload, Files.readAllBytes(new File(cache, "out/sub/b.bin").toPath()));
        // The first entry of two: current 0, total 2.
        JSONObject progress = page.pageCall("onUnzipProgress").getJSONObject(1);
        assertEquals(0, progress.getInt("current"));
        assertEquals(2, progress.getInt("total"));
        assertEquals("file:///cache/out/a.txt", progress.getString("destination"));
    }

    /**
     * Pins the error codes: 1 for missing arguments, 1004 for an HTTP 401 answer, and 1001 both
     * for a refused connection and for a file that is not a zip.
     */
    @Test
    public void errorsAnswerTheirCodes() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("utilities", "u", "{}");
        // No source at all answers 1.
        page.invokeApi("u", "download", "t1", "{}");
        assertEquals(1, page.error("t1"));
        page.invokeApi("u", "download", "t2", "{\"source\": \"" + base + "/secret\"}");
        assertEquals(1004, page.error("t2"));
        // The socket is closed at once, so the port was free a moment ago and now nothing listens
        // on it; the download's connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        page.invokeApi("u", "download", "t3", "{\"source\": \"http://127.0.0.1:" + closedPort + "/file\"}");
        assertEquals(1001, page.error("t3"));
        // An upload without a destination answers 1.
        page.invokeApi("u", "upload", "t4", "{\"source\": {\"data\": \"abc\"}}");
        assertEquals(1, page.error("t4"));

        Files.write(new File(page.activity.getCacheDir(), "broken.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        page.invokeApi("u", "unzip", "t5", "{\"source\": \"file:///cache/broken.zip\", \"destination\": \"file:///cache/out\"}");
        assertEquals(1001, page.error("t5"));
    }

    /**
     * Two transfers are parked on /hold and cancelled. While they still run, a new download and a
     * new upload each answer 1000. Once the handlers are released, the held ones answer 1003.
     */
    @Test
    public void cancelledTransfersAnswer1003AndANewOneWaitsUntilTheyHaveEnded() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("utilities", "u", "{}");
        page.invokeApi("u", "download", "t1", "{\"source\": \"" + base + "/hold\"}");
        page.invokeApi("u", "upload", "t2", "{\"destination\": \"" + base + "/hold\", \"source\": {\"data\": \"abc\"}}");
        held.acquire(2);
        // The upload has sent its body (and deleted its file); both wait for their answers.
        while (page.activity.getCacheDir().list((dir, name) -> name.startsWith("api_upload_")).length > 0) {
            Thread.sleep(10);
        }
        // Cancelling answers success while both transfers are still blocked on the server.
        page.invokeApi("u", "cancelDownload", "t3", null);
        page.success("t3");
        page.invokeApi("u", "cancelUpload", "t4", null);
        page.success("t4");
        // The cancelled download has not ended yet, so this one is turned away with 1000; the
        // upload below likewise.
        page.invokeApi("u", "download", "t5", "{\"source\": \"" + base + "/file\"}");
        assertEquals(1000, page.error("t5"));
        page.invokeApi("u", "upload", "t6", "{\"destination\": \"" + base + "/upload\", \"source\": {\"data\": \"abc\"}}");
        assertEquals(1000, page.error("t6"));
        // Lets both /hold handlers answer, and only then do the cancelled transfers end with 1003.
        release.countDown();
        assertEquals(1003, page.error("t1"));
        assertEquals(1003, page.error("t2"));
    }

    @Test
    public void anUploadCancelledWhileSendingItsBodyEndsCancelled() throws Exception {
        // The uploader is run by hand with a file body, without the page API.
        HttpUploader uploader = new HttpUploader(new URL(base + "/upload"), null, HttpUploader.HttpMethod.POST, new ArrayList<>());
        uploader.file = File.createTempFile("body", ".tmp");
        Files.write(uploader.file.toPath(), payload);
        HttpUploader.ResultCode[] result = new HttpUploader.ResultCode[1];
        uploader.listener = new HttpUploader.Listener() {
            @Override
            public void onStart(HttpUploader upload) {
            }

            @Override
            public void onProgress(HttpUploader upload, long complete, long contentLength) {
                // Shutting the uploader's executor down in a progress callback, while the
                // 100000-byte body is still being sent, is what cancels it.
                upload.executor.shutdown();
            }

            @Override
            public void onFinished(HttpUploader upload, HttpUploader.ResultCode code) {
                result[0] = code;
            }
        };
        // run() executes on the test thread, so the assertion below relies on onFinished having
        // been called before it returns.
        uploader.run();
        assertEquals(HttpUploader.ResultCode.CANCELLED, result[0]);
    }
}
