package jp.co.gallarix.hybridapp.appbase;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter that rejects the entry of a directory whose name equals the given name.
 */
public final class DirectoryNameFilter implements FilenameFilter {
    public final @NonNull
    Object owner;
    public final int kind;

    public DirectoryNameFilter(final @NonNull String directoryName) {
        this.kind = 0;
        this.owner = directoryName;
    }

    public DirectoryNameFilter(final ContentsManager manager) {
        this.kind = 1;
        this.owner = manager;
    }

    /**
     * dir is the directory being listed, so in a normal listing every entry with the given name
     * is rejected, file or not. Kind 1 reads currentDigest on each call.
     */
    @Override
    public final boolean accept(File dir, String name) {
        switch (kind) {
            case 0: {
                String directoryName = (String) owner;

                return !dir.isDirectory() || !name.equals(directoryName);
            }
            case 1:
            default: {
                ContentsManager manager = (ContentsManager) owner;

                return !dir.isDirectory() || !name.equals(manager.currentDigest);
            }

        }
    }
}
