/*
 * Receives the events ZipExtractor relays from its native extractor: one call per entry, progress
 * updates carrying entry, file and byte counters, and a final result code.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;

public interface ZipExtractorListener {
    void onEntry(File source, File dest, int index, int count);

    void onFinish(int result);

    void onProgress(
            File source,
            File dest,
            int entryIndex,
            int entryCount,
            int fileIndex,
            int fileCount,
            int entryBytesTransferred,
            int entryBytesTotal,
            int totalBytesTransferred,
            int totalBytesTotal);
}
