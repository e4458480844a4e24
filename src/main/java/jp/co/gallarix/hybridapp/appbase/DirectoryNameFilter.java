package jp.co.gallarix.hybridapp.appbase;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter that rejects the entry of a directory whose name equals the given digest.
 */
public final class DirectoryNameFilter implements FilenameFilter {
    public final @NonNull
    Object owner;
    public final int kind;

    public DirectoryNameFilter(final @NonNull String digest) {
        this.kind = 0;
        this.owner = digest;
    }

    public DirectoryNameFilter(final ContentsManager itself) {
        this.kind = 1;
        this.owner = itself;
    }

    /**
     * out is the directory being listed, so in a normal listing every entry named after the digest
     * is rejected, file or not. Kind 1 reads currentDigest on each call.
     */
    @Override
    public final boolean accept(File out, String name) {
        switch (kind) {
            case 0: {
                String digest = (String) owner;

                return !out.isDirectory() || !name.equals(digest);
            }
            case 1:
            default: {
                ContentsManager itself = (ContentsManager) owner;

                return !out.isDirectory() || !name.equals(itself.currentDigest);
            }

        }
    }
}
