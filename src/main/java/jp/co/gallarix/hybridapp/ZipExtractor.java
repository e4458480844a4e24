/*
 * Unpacks a zip archive through a native extractor: open(file) binds an archive,
 * extract(directory) unpacks it, and cancel() asks the extraction to stop. Entry, progress and
 * finish events arrive in the private nativeOn methods, which relay them to a listener held
 * through a WeakReference. Paths cross to native code as absolute path strings and come back
 * wrapped in File objects.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;
import java.lang.ref.WeakReference;

public class ZipExtractor {
    public long handle = 0;
    /**
     * Held weakly so the extractor does not keep the listener alive; the caller must keep its own
     * reference, or events stop once the listener is collected. While this is null, no events are
     * delivered.
     */
    public WeakReference<ZipExtractorListener> listener = null;

    public ZipExtractor() {
        handle = nativeCreateInstance();
    }

    public void cancel() {
        nativeCancel(handle);
    }

    public void extract(File directory) {
        nativeExtract(handle, directory.getAbsolutePath());
    }

    public boolean open(File file) {
        return nativeOpen(handle, file.getAbsolutePath());
    }

    @Override
    public void finalize() {
        // The native extractor is released only when this object is garbage-collected.
        nativeDestroyInstance(handle);
    }

    private void nativeOnEntry(String source, String dest, int index, int count) {
        // Two checks are needed: the reference itself may be unset, and its referent may already
        // have been collected.
        if (null == listener) return;

        // Copying the referent into a local keeps it reachable for the rest of the call, so it
        // cannot be cleared between the check and its use.
        ZipExtractorListener listener = this.listener.get();

        if (null == listener) return;

        listener.onEntry(new File(source), new File(dest), index, count);
    }

    private void nativeOnFinish(int result) {
        if (null == listener) return;

        ZipExtractorListener listener = this.listener.get();

        if (null == listener) return;

        // The result code is passed to the listener unchanged.
        listener.onFinish(result);
    }

    private void nativeOnProgress(
            String source,
            String dest,
            int entryIndex,
            int entryCount,
            int fileIndex,
            int fileCount,
            int entryBytesTransferred,
            int entryBytesTotal,
            int totalBytesTransferred,
            int totalBytesTotal)
    {
        if (null == listener) return;

        ZipExtractorListener listener = this.listener.get();

        if (null == listener) return;

        listener.onProgress(
                new File(source),
                new File(dest),
                entryIndex,
                entryCount,
                fileIndex,
                fileCount,
                entryBytesTransferred,
                entryBytesTotal,
                totalBytesTransferred,
                totalBytesTotal);
    }

    private native long nativeCreateInstance();

    private native void nativeDestroyInstance(long handle);

    private native void nativeCancel(long handle);

    private native void nativeClose(long handle);

    private native void nativeExtract(long handle, String destPath);

    private native boolean nativeOpen(long handle, String sourcePath);
}
