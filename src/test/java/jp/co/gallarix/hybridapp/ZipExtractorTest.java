/*
 * Builds small archives with java.util.zip, extracts them with the native ZipExtractor and checks
 * the outcome through a Recorder listener. extract() sets the listener, opens the archive, starts
 * extraction and then blocks on the Recorder's latch until onFinish arrives, because the finish is
 * reported through the callback and not by extract's return. The tests cover nested folders with
 * entry and progress callbacks, a cancel issued from inside a callback, a file that is not a zip,
 * and an entry whose path leaves the destination.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs in Robolectric's sandbox like the app's tests: a JNI library loads in one class loader of
// a JVM, and the app's tests load it in the sandbox's.
@RunWith(RobolectricTestRunner.class)
public class ZipExtractorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("native_jni");
    }

    /** Records the callbacks; the test keeps it reachable since the extractor holds it weakly. */
    static class Recorder implements ZipExtractorListener {
        /**
         * Each entry is kept as "index/count path", so one list comparison checks the order, the
         * numbering and the destination paths together.
         */
        final List<String> entries = new ArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        /**
         * -1 marks a callback that never ran.
         */
        int lastTotalTransferred = -1, lastTotalBytes = -1, progressCalls;
        /**
         * volatile because onFinish writes it without the lock, possibly on the extraction's
         * thread, while the test reads it after the latch.
         */
        volatile int result = -1;

        @Override
        public synchronized void onEntry(File source, File dest, int index, int count) {
            entries.add(index + "/" + count + " " + dest.getPath());
        }

        @Override
        public synchronized void onProgress(File source, File dest, int entryIndex, int entryCount,
                int fileIndex, int fileCount, int entryBytesTransferred, int entryBytesTotal,
                int totalBytesTransferred, int totalBytesTotal) {
            progressCalls++;
            lastTotalTransferred = totalBytesTransferred;
            lastTotalBytes = totalBytesTotal;
        }

        @Override
        public void onFinish(int result) {
            this.result = result;
            finished.countDown();
        }
    }

    /** Opens the zip, extracts it to dest and waits for the finish callback. */
    private static void extract(ZipExtractor extractor, Recorder recorder, File zip, File dest) throws Exception {
        // The extractor holds only a weak reference, so the caller's own Recorder variable is what
        // keeps the listener alive until the finish.
        extractor.listener = new WeakReference<>(recorder);
        assertTrue(extractor.open(zip));
        extractor.extract(dest);
        // Thirty seconds bounds a run that never finishes, so the test fails instead of hanging.
        assertTrue(recorder.finished.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void extractsNestedFoldersWithCallbacks() throws Exception {
        byte[] big = new byte[300_000];
        // The values repeat only every 251 bytes, so a misplaced chunk would show up in the byte
        // comparison below.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i % 251);
        byte[] index = "<html>hi</html>".getBytes(StandardCharsets.UTF_8);
        File zip = temp.newFile("contents.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The explicit "www/" directory entry counts as an entry, so the callbacks are
            // numbered 0/3 to 2/3, while "www/img/deep/" has no entry of its own and must be
            // created as big.bin's parents.
            out.putNextEntry(new ZipEntry("www/"));
            out.putNextEntry(new ZipEntry("www/index.html"));
            out.write(index);
            out.putNextEntry(new ZipEntry("www/img/deep/big.bin"));
            out.write(big);
            // putNextEntry closes the previous entry itself, and try-with-resources finishes the
            // archive, so only the last entry is closed here.
            out.closeEntry();
        }
        File dest = new File(temp.getRoot(), "out");

        Recorder recorder = new Recorder();
        extract(new ZipExtractor(), recorder, zip, dest);
        assertEquals(0, recorder.result);
        assertEquals(List.of(
                "0/3 " + new File(dest, "www").getPath(),
                "1/3 " + new File(dest, "www/index.html").getPath(),
                "2/3 " + new File(dest, "www/img/deep/big.bin").getPath()), recorder.entries);
        // At least two progress calls are expected because two files carry data.
        assertTrue(recorder.progressCalls >= 2);
        // The final totals must cover every data byte: 15 bytes of index.html plus 300,000 of
        // big.bin gives 300,015 for both total and transferred.
        assertEquals(index.length + big.length, recorder.lastTotalBytes);
        assertEquals(recorder.lastTotalBytes, recorder.lastTotalTransferred);
        assertArrayEquals(index, Files.readAllBytes(new File(dest, "www/index.html").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(dest, "www/img/deep/big.bin").toPath()));
    }

    @Test
    public void cancelDuringExtractionGivesNonZeroResult() throws Exception {
        File zip = temp.newFile("contents.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("b.txt"));
            out.write(2);
        }
        File dest = new File(temp.getRoot(), "out");

        ZipExtractor extractor = new ZipExtractor();
        // Cancelling from the first entry callback stops the run before its second entry.
        Recorder recorder = new Recorder() {
            @Override
            public synchronized void onEntry(File source, File dest, int index, int count) {
                super.onEntry(source, dest, index, count);
                // cancel is called from inside the entry callback while the extraction is still
                // running.
                extractor.cancel();
            }
        };
        extract(extractor, recorder, zip, dest);
        // Any non-zero result counts as the cancelled outcome; no specific code is required.
        assertTrue(recorder.result != 0);
        // b.txt being absent shows the cancel took effect before the second entry was written.
        assertFalse(new File(dest, "b.txt").exists());
    }

    @Test
    public void brokenZipFailsToOpen() throws Exception {
        File broken = temp.newFile("broken.zip");
        Files.write(broken.toPath(), "this is not a zip archive".getBytes(StandardCharsets.US_ASCII));
        // open must refuse a file that is not an archive, so extract is never reached and no
        // listener is needed.
        assertFalse(new ZipExtractor().open(broken));
    }

    @Test
    public void entryLeavingTheDestinationFails() throws Exception {
        File zip = temp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Taken literally, this path would put escaped.txt in the temporary root, beside
            // "out".
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
        }
        File dest = new File(temp.getRoot(), "out");

        Recorder recorder = new Recorder();
        extract(new ZipExtractor(), recorder, zip, dest);
        assertTrue(recorder.result != 0);
        // Checking the parent folder shows nothing was written outside dest, and the non-zero
        // result shows the run reported the failure.
        assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
    }
}
