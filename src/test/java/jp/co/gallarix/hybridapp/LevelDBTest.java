/*
 * Checks the native LevelDB wrapper against real folders from a per-test TemporaryFolder. open()
 * sets createIfMissing and fails at once on a zero handle, which is how a failed open shows. The
 * tests then put, get, delete and list keys, reopen a closed database to read earlier writes, and
 * expect a missing folder opened without createIfMissing to give a zero handle.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs in Robolectric's sandbox like the app's tests: a JNI library loads in one class loader of
// a JVM, and the app's tests load it in the sandbox's.
@RunWith(RobolectricTestRunner.class)
public class LevelDBTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void loadLibrary() {
        // Must run before any LevelDB is built, since the wrapper works through this native
        // library; @BeforeClass runs it once for the class.
        System.loadLibrary("native_jni");
    }

    private LevelDB open(File dir) {
        LevelDB.OptionsBuilder builder = new LevelDB.OptionsBuilder();
        builder.createIfMissing = true;
        LevelDB db = new LevelDB(dir.getAbsolutePath(), builder.build());
        assertNotEquals(0, db.handle);
        return db;
    }

    @Test
    public void putGetDeleteAndKeys() {
        LevelDB db = open(new File(temp.getRoot(), "db"));
        db.put("b", "2");
        db.put("a", "1");
        // Keys go in as b, a, c, so the [a, c] result below shows keyStrings lists keys in sorted
        // order, not insertion order.
        db.put("c", "3");
        assertEquals("1", db.get("a"));
        db.delete("b");
        assertNull(db.get("b"));
        assertEquals(List.of("a", "c"), db.keyStrings());
        db.close();
    }

    @Test
    public void dataSurvivesCloseAndReopen() {
        File dir = new File(temp.getRoot(), "db");
        LevelDB db = open(dir);
        db.put("key", "value");
        assertEquals(List.of("key"), db.keyStrings());
        db.close();
        // The test expects iterator() to answer null once the database is closed.
        assertNull(db.iterator());

        LevelDB reopened = open(dir);
        assertEquals("value", reopened.get("key"));
        reopened.close();
    }

    @Test
    public void missingDatabaseWithoutCreateGivesZeroHandle() {
        LevelDB.Options options = new LevelDB.OptionsBuilder().build();
        // The builder's defaults do not create the folder, so this open of the absent "none"
        // folder gives handle zero and no close is needed.
        assertEquals(0, new LevelDB(new File(temp.getRoot(), "none").getAbsolutePath(), options).handle);
    }
}
