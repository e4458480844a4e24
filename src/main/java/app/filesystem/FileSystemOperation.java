/*
 * Carries out one file-system call from the page. invoke hands the work to perform, which resolves
 * the file arguments through the FileSystem, does what kind selects, and answers success itself
 * through fireEvent before returning 0. A nonzero return, or an exception that invoke turns into a
 * code, is answered through fail instead. JSON and missing-argument exceptions map to error 1, and
 * I/O exceptions map to 1001. copyFile is handled ahead of the switch because it resolves two file
 * objects rather than one.
 */
package app.filesystem;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.FileUtilities;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One FileSystem method, picked by its kind: 0 getFiles, 1 createDirectory, 2 copyFile,
 * 3 removeFile, 4 readFile, 5 writeFile, 6 getStatistics. Files are named by {root?, path}
 * (copyFile: source and destination, each such an object). Errors: 1 for missing or bad
 * arguments, 1000 for a missing file, 1001 when the operation fails.
 */
public final class FileSystemOperation implements ApiExecutor.ObjectArgsMethod {
    public final FileSystem fileSystem;
    public final int kind;

    public FileSystemOperation(FileSystem fileSystem, int kind) {
        this.fileSystem = fileSystem;
        this.kind = kind;
    }

    @Override
    public boolean invoke(String callbackId, JSONObject args) {
        final FileSystem fs = fileSystem;
        int error;
        try {
            // perform returns 0 only after it has already answered, so only a nonzero code still
            // needs the fail below.
            error = perform(fs, callbackId, args);
        } catch (JSONException | NoSuchElementException | IllegalArgumentException e) {
            // A missing required argument surfaces as NoSuchElementException from get(), and a
            // wrongly typed one as JSONException. Bad base64 in writeFile surfaces as
            // IllegalArgumentException from Base64.decode. All of these are argument errors.
            error = 1;
        } catch (IOException e) {
            error = 1001;
        }
        if (error != 0) {
            fs.fail(callbackId, new ApiError(error, null));
        }
        // Always true: the call counts as handled whether it succeeded or failed.
        return true;
    }

    /** Answers success and returns 0, or returns the error code to answer. */
    private int perform(FileSystem fs, String callbackId, JSONObject args) throws JSONException, IOException {
        if (kind == 2) {
            // An absent source makes get() throw, which invoke answers as error 1; a null from
            // resolveFile is error 1 as well.
            File source = fs.resolveFile(JSONUtilities.getOptionalJsonObject(args, "source").get());
            File destination = fs.resolveFile(JSONUtilities.getOptionalJsonObject(args, "destination").get());
            if (source == null || destination == null) {
                return 1;
            }
            File copied;
            // The directory check comes first; a source that is neither a directory nor a file
            // does not exist and answers 1000.
            if (source.isDirectory()) {
                // As for a file, a copy into an existing folder keeps its name.
                File target = destination.isDirectory() ? new File(destination, source.getName()) : destination;
                // copyDirectory reports only a boolean, so the answered file is the computed
                // target. For example, copying folder a onto an existing folder b answers the info
                // of b/a.
                copied = FileUtilities.copyDirectory(new ArrayList<>(), source, target, true, true) ? target : null;
            } else if (source.isFile()) {
                // A null result from copyFile is taken as failure by the check below.
                copied = FileUtilities.copyFile(source, destination, true, true);
            } else {
                return 1000;
            }
            if (copied == null) {
                return 1001;
            }
            // The answer is the info of the copy, not of the source.
            fs.fireEvent(callbackId, fs.getFileInfo(copied));
            return 0;
        }

        // Every other kind reads root and path from the top level of args.
        File file = fs.resolveFile(args);
        if (file == null) {
            return 1;
        }
        switch (kind) {
            // getFiles: the directory's children
            case 0: {
                // A missing path and a plain file both answer 1000.
                if (!file.isDirectory()) {
                    return 1000;
                }
                ArrayList<File> children = new ArrayList<>();
                FileUtilities.collectChildFiles(children, file, false);
                ArrayList<Map<String, Object>> infos = new ArrayList<>();
                for (File child : children) {
                    infos.add(fs.getFileInfo(child));
                }
                // The answer is a list of info maps, which is empty for an empty directory.
                fs.fireEvent(callbackId, infos);
                return 0;
            }
            // createDirectory, with missing parents
            case 1:
                // An existing directory succeeds unchanged. A failed mkdirs is 1001. On success
                // the case falls out of the switch to answer the directory's info.
                if (!file.isDirectory() && !file.mkdirs()) {
                    return 1001;
                }
                break;
            // removeFile, a directory with its contents
            case 3:
                if (!file.exists()) {
                    return 1000;
                }
                if (!FileUtilities.deleteFile(file, true, false)) {
                    return 1001;
                }
                // Success carries no value, since there is no file left to describe.
                fs.fireEvent(callbackId);
                return 0;
            // readFile: the contents as UTF-8 text, or as base64 when base64 is true
            case 4: {
                boolean base64 = JSONUtilities.getOptionalBoolean(args, "base64", false).get();
                if (!file.isFile()) {
                    return 1000;
                }
                // The whole file is read into memory at once.
                byte[] bytes = Files.readAllBytes(file.toPath());
                // NO_WRAP yields a single base64 line with no line breaks.
                fs.fireEvent(callbackId, base64 ? Base64.encodeToString(bytes, Base64.NO_WRAP)
                        : new String(bytes, StandardCharsets.UTF_8));
                return 0;
            }
            // writeFile: data as UTF-8 text, or decoded from base64 when base64 is true
            case 5: {
                // data is required; if it is absent, get() throws and the call answers error 1.
                String data = JSONUtilities.getOptionalString(args, "data").get();
                boolean base64 = JSONUtilities.getOptionalBoolean(args, "base64", false).get();
                // Base64.DEFAULT also accepts input that contains line breaks.
                byte[] bytes = base64 ? Base64.decode(data, Base64.DEFAULT) : data.getBytes(StandardCharsets.UTF_8);
                File parent = file.getParentFile();
                // Missing parent directories are made first; for example, path a/b/c.txt creates
                // a/b.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    return 1001;
                }
                // FileOutputStream replaces any existing content. try-with-resources closes the
                // stream even when write throws, and that IOException becomes 1001.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
                break;
            }
            // getStatistics
            default:
                break;
        }
        // createDirectory, writeFile and getStatistics all end here, answering the file's current
        // info.
        fs.fireEvent(callbackId, fs.getFileInfo(file));
        return 0;
    }
}
