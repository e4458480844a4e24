/*
 * Checks the native SHA wrapper's file digest against the JDK's MessageDigest over the same
 * 200,000 bytes, and that a missing file gives null instead of an exception.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs in Robolectric's sandbox like the app's tests: a JNI library loads in one class loader of
// a JVM, and the app's tests load it in the sandbox's.
@RunWith(RobolectricTestRunner.class)
public class SHATest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("native_jni");
    }

    @Test
    public void sha256OfFileMatchesKnownDigest() throws Exception {
        byte[] data = new byte[200_000];
        // A byte pattern that changes from byte to byte, for example byte 3 is 93, so a digest
        // over skipped or reordered chunks would differ from the reference.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        File file = temp.newFile("contents.zip");
        Files.write(file.toPath(), data);

        byte[] expected = MessageDigest.getInstance("SHA-256").digest(data);
        // The expected digest comes from the JDK's own SHA-256, so no stored constant is needed.
        assertArrayEquals(expected, new SHA(SHA.DigestType.SHA256).digestFile(file));
    }

    @Test
    public void missingFileGivesNull() {
        assertNull(new SHA(SHA.DigestType.SHA256).digestFile(new File(temp.getRoot(), "missing")));
    }
}
