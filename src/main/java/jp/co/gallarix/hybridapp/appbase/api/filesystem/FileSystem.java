/*
 * Bridges script file-system calls to file operations: the constructor binds seven script method
 * names to FileSystemOperation handlers, each holding this instance and a distinct numeric id. The
 * helpers turn script options into a File through the ContentsManager singleton and describe a
 * File as a map for replies. The handlers therefore share this instance's context and that
 * singleton.
 */
package jp.co.gallarix.hybridapp.appbase.api.filesystem;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import app.filesystem.FileSystemOperation;

public final class FileSystem extends ApiExecutor {

    /**
     * Maps the three accepted root names to directory roots. Null, or any other string including a
     * different case such as "Files", gives null.
     */
    public static ContentsManager.LocalDirectoryRoot parseRootDirectory(String root) {
        if (null == root) {
            return null;
        }

        switch (root) {
        case "contents":
            return ContentsManager.LocalDirectoryRoot.CONTENTS;
        case "files":
            return ContentsManager.LocalDirectoryRoot.FILES;
        case "cache":
            return ContentsManager.LocalDirectoryRoot.CACHE;
        default:
            return null;
        }
    }

    /**
     * Reads an optional "root" and a required "path". A JSONException or NoSuchElementException
     * while reading either one returns null instead of throwing. An unknown root becomes a null
     * root, which is passed on to resolveUri unchanged.
     */
    public final File resolveFile(JSONObject options) {
        final String root;
        final String path;
        try {
            root = JSONUtilities.getOptionalStringOrDefault(options, "root", null)
                    .get();
            path = JSONUtilities.getOptionalString(options, "path").get();
        } catch (JSONException | NoSuchElementException e) {
            return null;
        }
        final ContentsManager.LocalDirectoryRoot dir = parseRootDirectory(root);

        return ContentsManager.getInstance().resolveUri(context, path, dir);
    }

    /**
     * Returns an empty map when toLocalPath yields null. For an existing regular file the map
     * holds path, name, exists, isFile, size and isDirectory. For a missing file it holds only
     * path, name and exists=false.
     */
    public final Map<String, Object> getFileInfo(File file) {
        final HashMap<String, Object> value = new HashMap<>();
        final ContentsManager contents = ContentsManager.getInstance();
        final File localFile = contents.toLocalPath(context, file);
        if (null == localFile) {
            return value;
        }

        // The path is the file URI of the local path, while the name comes from the File that was
        // passed in.
        value.put("path", Uri.fromFile(localFile).toString());
        value.put("name", file.getName());

        value.put("exists", file.exists());
        if (file.exists()) {
            value.put("isFile", file.isFile());
            if (file.isFile()) {
                value.put("size", file.length());
            }

            value.put("isDirectory", file.isDirectory());
        }
        return value;
    }

    public FileSystem(Context context) {
        super(context);

        registerObjectMethod("getFiles", new FileSystemOperation(this, 0));
        registerObjectMethod("createDirectory", new FileSystemOperation(this, 1));
        registerObjectMethod("copyFile", new FileSystemOperation(this, 2));
        registerObjectMethod("removeFile", new FileSystemOperation(this, 3));
        registerObjectMethod("readFile", new FileSystemOperation(this, 4));
        registerObjectMethod("writeFile", new FileSystemOperation(this, 5));
        registerObjectMethod("getStatistics", new FileSystemOperation(this, 6));
    }
}
