package jp.co.gallarix.hybridapp.appbase.api.contents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.api.PageSession;
import jp.dalsafen.app.dalsafen.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** updateContents as a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class ContentsTest {
    /**
     * Bytes packed as index.html and expected back unchanged from the loaded URL.
     */
    private static final byte[] NEW_PAGE = "<!DOCTYPE html><p>version 10</p>".getBytes(StandardCharsets.UTF_8);

    @Test
    public void aNewerZipIsInstalledServedAndShown() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("contents", "c", "{}");
        // try-with-resources closes the zip, which writes its central directory before
        // updateContents reads the file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(page.activity.getCacheDir(), "new.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(NEW_PAGE);
        }

        // loadUrl keeps its query string, which is why the wait below matches the loaded URL's
        // end, index.html?v=10.
        page.invokeApi("c", "updateContents", "t1", "{\"version\": 10, \"source\": \"file:///cache/new.zip\", \"loadUrl\": \"index.html?v=10\"}");
        // The update is answered asynchronously, so the test idles until the activity reports that
        // URL as loaded.
        AppHost.idleUntil(() -> String.valueOf(AppHost.loadedUrl(page.activity)).endsWith("/index.html?v=10"));
        assertEquals(10, ContentsManager.getInstance().currentVersion);
        // Element 0 of the response is the status code and element 1 the body bytes.
        Object[] response = AppHost.get(AppHost.loadedUrl(page.activity));
        assertEquals(200, response[0]);
        assertArrayEquals(NEW_PAGE, (byte[]) response[1]);
    }

    @Test
    public void missingOrOldVersionsAnswer1AndABrokenZip1001() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("contents", "c", "{}");
        File broken = new File(page.activity.getCacheDir(), "broken.zip");
        Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));

        // While the version is absent (t1) or 9 (t2), the broken zip answers 1, not 1001, so the
        // version is judged before the file is read. Version 10 gets past that check: a missing
        // file then answers 1000 and an unreadable zip 1001.
        page.invokeApi("c", "updateContents", "t1", "{\"source\": \"file:///cache/broken.zip\"}");
        assertEquals(1, page.error("t1"));
        page.invokeApi("c", "updateContents", "t2", "{\"version\": 9, \"source\": \"file:///cache/broken.zip\"}");
        assertEquals(1, page.error("t2"));
        page.invokeApi("c", "updateContents", "t3", "{\"version\": 10, \"source\": \"file:///cache/missing.zip\"}");
        assertEquals(1000, page.error("t3"));
        page.invokeApi("c", "updateContents", "t4", "{\"version\": 10, \"source\": \"file:///cache/broken.zip\"}");
        assertEquals(1001, page.error("t4"));
    }
}
