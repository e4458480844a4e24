package jp.co.gallarix.hybridapp.appbase.api.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.api.PageSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The filesystem API as a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {
    /**
     * Invokes a method on instance f and returns the first value of its success answer as an
     * object.
     */
    private static JSONObject one(PageSession page, String method, String tx, String args) throws Exception {
        page.invokeApi("f", method, tx, args);
        return page.success(tx).getJSONObject(0);
    }

    @Test
    public void writeReadListCopyStatAndRemoveFiles() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("filesystem", "f", "{}");

        JSONObject written = one(page, "writeFile", "t1", "{\"root\": \"files\", \"path\": \"d/a.txt\", \"data\": \"h\u00e9llo\"}");
        assertEquals("file:///files/d/a.txt", written.getString("path"));
        assertEquals(6, written.getInt("size"));
        page.invokeApi("f", "readFile", "t2", "{\"path\": \"file:///files/d/a.txt\"}");
        assertEquals("h\u00e9llo", page.success("t2").getString(0));
        // Base64 round trip: data sent with base64 true is read back with base64 true as the same
        // encoded text.
        page.invokeApi("f", "writeFile", "t3", "{\"root\": \"files\", \"path\": \"d/b.bin\", \"data\": \"AAEC\", \"base64\": true}");
        page.invokeApi("f", "readFile", "t4", "{\"root\": \"files\", \"path\": \"d/b.bin\", \"base64\": true}");
        assertEquals("AAEC", page.success("t4").getString(0));

        // Listing d returns its two files, a.txt and b.bin, as objects with a name field.
        page.invokeApi("f", "getFiles", "t5", "{\"root\": \"files\", \"path\": \"d\"}");
        JSONArray files = page.success("t5").getJSONArray(0);
        assertEquals(2, files.length());
        assertTrue(files.toString().contains("\"name\":\"a.txt\""));

        // A copy to a path that does not exist yet, in a folder that does not exist yet.
        JSONObject copied = one(page, "copyFile", "t6", "{\"source\": {\"root\": \"files\", \"path\": \"d/a.txt\"},"
                + " \"destination\": {\"path\": \"file:///cache/new/c.txt\"}}");
        // A destination given only as a URL is answered with that URL.
        assertEquals("file:///cache/new/c.txt", copied.getString("path"));
        // getStatistics by root and path reaches the file copied through a URL, and size 6 shows
        // that its bytes came along.
        JSONObject stat = one(page, "getStatistics", "t7", "{\"root\": \"cache\", \"path\": \"new/c.txt\"}");
        assertTrue(stat.getBoolean("isFile"));
        assertEquals(6, stat.getInt("size"));

        // One createDirectory call makes both x and x/y.
        assertTrue(one(page, "createDirectory", "t8", "{\"root\": \"cache\", \"path\": \"x/y\"}").getBoolean("isDirectory"));
        // A folder copied into an existing folder lands in it under its own name.
        copied = one(page, "copyFile", "t11", "{\"source\": {\"root\": \"files\", \"path\": \"d\"},"
                + " \"destination\": {\"path\": \"file:///cache/x\"}}");
        // Because x already exists, d goes inside it as x/d rather than replacing x, and x/y stays
        // beside it.
        assertEquals("file:///cache/x/d", copied.getString("path"));
        assertTrue(new File(page.activity.getCacheDir(), "x/d/a.txt").isFile());
        assertTrue(new File(page.activity.getCacheDir(), "x/y").isDirectory());
        // removeFile on a directory removes it together with its contents.
        page.invokeApi("f", "removeFile", "t9", "{\"root\": \"files\", \"path\": \"d\"}");
        page.success("t9");
        assertFalse(new File(page.activity.getFilesDir(), "d").exists());
        // getStatistics on a removed file still succeeds, with exists false, unlike readFile,
        // which answers 1000 for a missing file.
        assertFalse(one(page, "getStatistics", "t10", "{\"root\": \"files\", \"path\": \"d/a.txt\"}").getBoolean("exists"));
    }

    @Test
    public void badArgumentsAnswer1AndMissingFiles1000() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("filesystem", "f", "{}");
        // writeFile without data and an unknown root both answer 1.
        page.invokeApi("f", "writeFile", "t1", "{\"root\": \"files\", \"path\": \"a.txt\"}");
        assertEquals(1, page.error("t1"));
        page.invokeApi("f", "getStatistics", "t2", "{\"root\": \"nosuch\", \"path\": \"a.txt\"}");
        assertEquals(1, page.error("t2"));
        // Reading or removing a file that does not exist answers 1000.
        page.invokeApi("f", "readFile", "t5", "{\"root\": \"files\", \"path\": \"a.txt\"}");
        assertEquals(1000, page.error("t5"));
        page.invokeApi("f", "removeFile", "t6", "{\"root\": \"files\", \"path\": \"a.txt\"}");
        assertEquals(1000, page.error("t6"));
        // Without installed contents a contents path resolves to nothing, not to the file system root.
        assertNull(new ContentsManager().resolveUri(page.activity, "file:///contents/a.txt", null));
    }
}
