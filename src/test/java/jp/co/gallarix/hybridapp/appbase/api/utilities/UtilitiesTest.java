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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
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

/** J15: download, upload and unzip as a page calls them, on a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final byte[] payload = new byte[100000];
    private volatile String uploaded;
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        Arrays.fill(payload, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, payload.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(payload);
            }
        });
        server.createContext("/upload", exchange -> {
            uploaded = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/secret", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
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
        assertEquals(base + "/file", page.pageCall("onDownloadProgress").getJSONObject(1).getString("source"));

        page.invokeApi("u", "upload", "t2", "{\"destination\": \"" + base + "/upload\", \"source\": [{\"data\": \"abc\","
                + " \"name\": \"n\", \"filename\": \"f.txt\"}, {\"path\": \"file:///cache/dl/f.bin\", \"name\": \"bin\"}]}");
        assertEquals("ok", page.success("t2").getJSONObject(0).getString("response"));
        assertTrue(uploaded, uploaded.contains("Content-Disposition: form-data; name=\"n\"; filename=\"f.txt\"\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\nabc\r\n"));
        assertTrue(uploaded.contains("name=\"bin\""));
        assertEquals(base + "/upload", page.pageCall("onUploadProgress").getJSONObject(1).getString("destination"));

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

    @Test
    public void errorsAnswerTheirCodes() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("utilities", "u", "{}");
        page.invokeApi("u", "download", "t1", "{}");
        assertEquals(1, page.error("t1"));
        page.invokeApi("u", "download", "t2", "{\"source\": \"" + base + "/secret\"}");
        assertEquals(1004, page.error("t2"));
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        page.invokeApi("u", "download", "t3", "{\"source\": \"http://127.0.0.1:" + closedPort + "/file\"}");
        assertEquals(1001, page.error("t3"));
        page.invokeApi("u", "upload", "t4", "{\"source\": {\"data\": \"abc\"}}");
        assertEquals(1, page.error("t4"));

        Files.write(new File(page.activity.getCacheDir(), "broken.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        page.invokeApi("u", "unzip", "t5", "{\"source\": \"file:///cache/broken.zip\", \"destination\": \"file:///cache/out\"}");
        assertEquals(1001, page.error("t5"));
    }
}
