package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Static file helpers. Failures come back as false or null, not exceptions, except in copyAsset.
 */
public final class FileUtilities {
    /**
     * Delete a file or a directory tree, collecting the deleted entries
     * @param aFiles Collected files (may be null)
     * @param aPath Target path
     * @param aIsRecursive true to also delete the children of each entry
     */
    public static void collectAndDelete(List<File> aFiles, File aPath, final boolean aIsRecursive) {
        // Children are deleted before their directory, because File.delete() fails on a non-empty
        // directory. A path is listed only after its own deletion succeeds, so the list holds
        // children before parents. A failed child does not stop its siblings, but the parent's
        // delete then fails and the parent is left out. Paths that are missing, or neither file
        // nor directory, are ignored.
        if (aPath.exists()) {
            if (aPath.isDirectory()) {
                final File[] fs = aPath.listFiles();
                if (null != fs) {
                    for (File f : fs) {
                        collectAndDelete(aFiles, f, aIsRecursive);
                    }
                }
                if (false == deleteFile(aPath, aIsRecursive, false)) {
                    return;
                }
            } else if (aPath.isFile()) {
                if (false == deleteFile(aPath, aIsRecursive, false)) {
                    return;
                }
            } else {
                return;
            }
            if (null != aFiles) {
                aFiles.add(aPath);
            }
        }
    }

    /**
     * Delete a file or a directory tree
     * @param aPath Target path
     * @return always null
     */
    public static File[] deleteTree(File aPath) {
        // Deletes the whole tree at aPath; nothing is enumerated.
        return collectFiles(aPath, false, false);
    }

    /**
     * Delete all files in the buffer
     * @param aFiles Target files
     * @param aIsRecursive true to also delete the children of each entry
     * @return Result
     */
    public static boolean deleteAll(File[] aFiles, final boolean aIsRecursive) {
        // Stops at the first failure, leaving earlier entries deleted. A null array or null
        // elements count as success.
        if (null != aFiles) {
            for (File f : aFiles) {
                if (f != null && false == deleteFile(f, aIsRecursive, false)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copy directory

     * @param aCopied [in/out] Buffer for copied entries
     * @param aSrc Copy source
     * @param aDest Copy destination
     * @param aIsRecursive true to create missing parent directories too
     * @param aIsOverwrite true if allows overwriting
     * @return true if success
     */
    public static boolean copyDirectory(ArrayList<File> aCopied, File aSrc, File aDest, final boolean aIsRecursive, final boolean aIsOverwrite) {
        if (false == aSrc.exists()) {
            return false;
        }

        if (false == aSrc.isDirectory()) {
            return false;
        }

        if (aDest.isDirectory() && aIsOverwrite) {
            // With overwrite, the existing destination tree is deleted here and recreated empty
            // just below.
            deleteTree(aDest);
        }

        // mkdirs also creates missing parents; mkdir needs the parent to exist already.
        if (false == aDest.exists()) {
            if (aIsRecursive) {
                if (false == aDest.mkdirs()) {
                    return false;
                }
            } else {
                if (false == aDest.mkdir()) {
                    return false;
                }
            }
        }

        final File[] files = aSrc.listFiles();
        if (null == files) {
            return false;
        }

        for (File path : files) {
            // A file that fails to copy, for example one that already exists without overwrite, is
            // skipped and not treated as failure.
            if (path.isFile()) {
                final File dest = copyFile(path, aDest, aIsRecursive, aIsOverwrite);
                if (null != dest) {
                    aCopied.add(dest);
                }
            } else if (path.isDirectory()) {
                final File dest = new File(aDest, path.getName());
                if (false == dest.exists()) {
                    if (aIsRecursive) {
                        if (false == dest.mkdirs()) {
                            return false;
                        }
                    } else {
                        if (false == dest.mkdir()) {
                            return false;
                        }
                    }
                }
                // A failing subdirectory aborts the whole copy. Files already copied stay on disk
                // and in aCopied.
                if (false == copyDirectory(aCopied, path, dest, aIsRecursive, aIsOverwrite)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copy directory
     * @param aSrc Copy source
     * @param aDest Copy destination
     * @param aIsRecursive true to create missing parent directories too
     * @param aIsOverwrite true if allows overwriting
     * @return File objects of the destination, null if failed
     */
    public static File[] copyDirectoryFiles(File aSrc, File aDest, final boolean aIsRecursive, final boolean aIsOverwrite) {
        ArrayList<File> files = new ArrayList<File>();
        File[] results = null;
        // Any failure gives null, and the partial copy list is dropped.
        if (copyDirectory(files, aSrc, aDest, aIsRecursive, aIsOverwrite)) {
            results = new File[files.size()];
            files.toArray(results);
        }
        return results;
    }

    /**
     * Copy single file
     * @param aSrc Copy source
     * @param aDest Copy destination
     * @param aIsRecursive true to create missing parent directories too
     * @param aIsOverwrite true if allows overwriting
     * @return File objects of the destination, null if failed
     */
    public static File copyFile(File aSrc, File aDest, final boolean aIsRecursive, final boolean aIsOverwrite) {
        if (false == aSrc.isFile()) {
            return null;
        }

        File dest = aDest;
        // aDest may name an existing file, which is replaced, a directory, which keeps the
        // source name, or a path that does not exist yet, which becomes the copy.
        if (! aDest.isFile()) {
            if (aDest.isDirectory()) {
                dest = new File(aDest, aSrc.getName());
            }
        }

        if (dest.exists() && false == aIsOverwrite) {
            return null;
        }

        final File destPath = dest.getParentFile();
        if (null != destPath && false == destPath.exists()) {
            if (aIsRecursive) {
                if (false == destPath.mkdirs()) {
                    return null;
                }
            } else {
                if (false == destPath.mkdir()) {
                    return null;
                }
            }
        }

        FileInputStream source = null;
        FileOutputStream dst = null;
        try {
            source = new FileInputStream(aSrc);
            dst = new FileOutputStream(dest);
            final FileChannel src = source.getChannel();
            final FileChannel dstChannel = dst.getChannel();
            long position = 0;
            // transferTo may move fewer bytes than asked, so this loops, advancing the source
            // position until the whole file is sent.
            while (position < src.size()) {
                position += src.transferTo(position, src.size(), dstChannel);
            }
            // The finally block still closes both streams after this return. After an IOException
            // a partly written destination file can remain.
            return dest;
        } catch (IOException e) {
            // Response: None
        } finally {
            if (null != source) {
                try {
                    source.close();
                } catch (IOException e) {
                    // Response: None
                }
            }

            if (null != dst) {
                try {
                    dst.close();
                } catch (IOException e) {
                    // Response: None
                }
            }
        }
        return null;
    }

    /**
     * Delete a file or a directory tree and optionally enumerate the deleted entries
     * @param aPath Target path
     * @param aIsRecursive true to also delete the children of each entry
     * @param aEnumerator true if need file list
     * @return deleted entries (null if aEnumerator is false)
     */
    public static File[] collectFiles(File aPath, final boolean aIsRecursive, final boolean aEnumerator) {
        // Deletion happens either way; aEnumerator only decides whether the deleted paths are
        // collected.
        List<File> deletedFiles = null;
        if (aEnumerator) {
            deletedFiles = new ArrayList<File>();
        }

        collectAndDelete(deletedFiles, aPath, aIsRecursive);

        if (null == deletedFiles) {
            return null;
        }

        // convert to array
        File[] output = new File[deletedFiles.size()];
        deletedFiles.toArray(output);
        return output;
    }

    /**
     * Delete file
     * @param aPath File path
     * @param aIsRecursive true to delete the children recursively first
     * @param aIsAsync true to delete on exit instead of now
     * @return Delete result
     */
    public static boolean deleteFile(File aPath, final boolean aIsRecursive, boolean aIsAsync) {
        // listFiles gives null for a plain file, so files skip straight to deletion. Children are
        // always deleted recursively, so the whole subtree goes first.
        final File[] files = (aIsRecursive ? aPath.listFiles() : null);
        if (null != files) {
            for (File file : files) {
                if (false == deleteFile(file, true, aIsAsync)) {
                    return false;
                }
            }
        }

        try {
            if (aIsAsync) {
                // This only registers the path, so true means queued, not deleted.
                aPath.deleteOnExit();
                return true;
            }
            return aPath.delete();
        } catch (SecurityException err) {
            // Response: None: Return false directly
            return false;
        }
    }

    /**
     * Collect child files
     * @param aBuf [in/out] Result buffer
     * @param aPath Source directory
     * @param aIsRecursive true to descend into subdirectories
     */
    public static void collectChildFiles(ArrayList<File> aBuf, File aPath, final boolean aIsRecursive) {
        // Order is pre-order: each directory comes before its contents. aPath itself is never
        // added, and a non-directory aPath adds nothing.
        File[] childPaths = aPath.listFiles();
        if (null != childPaths) {
            for (File childPath : childPaths) {
                aBuf.add(childPath);
                if (childPath.isDirectory() && aIsRecursive) {
                    collectChildFiles(aBuf, childPath, aIsRecursive);
                }
            }
        }
    }

    /**
     * Copy asset to file
     * @param aContext Caller's context
     * @param aPath Source asset path
     * @param aDest Destination path
     * @throws IOException Copy failed
     */
    public static void copyAsset(Context aContext, String aPath, File aDest) throws IOException {
        // FileOutputStream truncates or creates aDest. Failure to open the asset propagates as
        // IOException.
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        try {
            is = new BufferedInputStream(aContext.getResources().getAssets().open(aPath), 4096);
            os = new BufferedOutputStream(new FileOutputStream(aDest), 4096);
            byte[] buf = new byte[4096];
            int len;
            // read returns -1 only at end of stream; a count of 0 writes nothing and the loop
            // continues.
            while ((len = is.read(buf, 0, 4096)) >= 0) {
                os.write(buf, 0, len);
            }
            // A failed final write is thrown from here rather than lost in close().
            os.flush();
        } finally {
            // The output is closed first so its buffered bytes are flushed before the input is
            // released.
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e) {
                    // Response: None
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Response: None
                }
            }
        }
    }
}
