/*
 * Exposes download, upload and unzip operations to scripts. The constructor registers each one by
 * name, and a UtilitiesAction carries it out by building an HttpDownloader, HttpUploader or
 * ZipExtractor and storing it in this object. The stored worker and its callback id mark that
 * operation as busy. The listener callbacks here turn progress into onDownloadProgress,
 * onUploadProgress or onUnzipProgress script calls. When the work ends they answer the stored
 * callback id with success parameters or an error code, then clear the fields so a new request of
 * that kind is accepted. At most one operation of each kind runs at a time, and the stop methods
 * cancel them.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.ZipExtractorListener;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utilities extends ApiExecutor implements HttpDownloader.Listener, HttpUploader.Listener, ZipExtractorListener {
    /**
     * Reused for every download progress call: onStart clears it and onProgress overwrites source,
     * current and length, so the same map instance goes to each invokeScript call.
     */
    public final HashMap<String, Object> downloadProgressParams = new HashMap<>();
    /**
     * Non-null from an accepted download request until onFinished, and UtilitiesAction refuses a
     * new download with 1000 while it is set; the upload and unzip fields below follow the same
     * pattern.
     */
    public HttpDownloader downloader;
    public String downloadCallbackId;

    public final HashMap<String, Object> uploadProgressParams = new HashMap<>();
    public HttpUploader uploader;
    public String uploadCallbackId;

    public final HashMap<String, Object> unzipProgressParams = new HashMap<>();
    public ZipExtractor unzipper;
    public String unzipCallbackId;

    /**
     * Kept only so onFinish can report the source and destination of the finished unzip; set
     * together with unzipCallbackId and cleared with it in onFinish.
     */
    public File unzipSourceFile, unzipDestinationFile;

    public Utilities(Context context) {
        super(context);

        // The index chooses the branch in UtilitiesAction: 0, 2 and 4 start a download, upload or
        // unzip with a JSON argument, and 1, 3 and 5 cancel them with no arguments.
        registerObjectMethod("download", new UtilitiesAction(this, 0));
        registerNoArgMethod("cancelDownload", new UtilitiesAction(this, 1));

        registerObjectMethod("upload", new UtilitiesAction(this, 2));
        registerNoArgMethod("cancelUpload", new UtilitiesAction(this, 3));

        registerObjectMethod("unzip", new UtilitiesAction(this, 4));
        registerNoArgMethod("cancelUnzip", new UtilitiesAction(this, 5));
    }

    // Returns null when any value is not a string.
    public static Map<String, String> toStringMap(JSONObject object) {
        HashMap<String, String> dest = new HashMap<>();
        // Iteration stops at the first non-string value or failed read; an empty object gives an
        // empty map, not null, so empty headers are accepted.
        boolean allString = true;
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                Object value = object.get(key);
                if (value instanceof String) {
                    dest.put(key, (String) value);
                } else {
                    allString = false;
                    break;
                }
            } catch (JSONException ex) {
                allString = false;
                break;
            }
        }
        return allString ? dest : null;
    }

    /**
     * Builds one multipart part from a JSON description. A path takes priority over data, and data
     * is turned into bytes with the platform default charset. Null is returned when reading any
     * field fails, when neither path nor data is given, or when the path does not resolve to an
     * existing regular file; the upload branch turns that null into error 1. name, filename and
     * contentType may stay null and are then left out of the part header.
     */
    public final HttpUploader.UploadFile parseUploadFile(JSONObject value) {
        String path;
        String data;
        String name;
        String filename;
        String contentType;
        boolean base64;
        try {
            path = JSONUtilities.getOptionalStringOrDefault(value, "path", null).get();
            data = JSONUtilities.getOptionalStringOrDefault(value, "data", null).get();
            name = JSONUtilities.getOptionalStringOrDefault(value, "name", null).get();
            filename = JSONUtilities.getOptionalStringOrDefault(value, "filename", null).get();
            contentType = JSONUtilities.getOptionalStringOrDefault(
                    value, "contentType", null).get();
            base64 = JSONUtilities.getOptionalBoolean(value, "base64", false).get();
        } catch (JSONException | NoSuchElementException ignored) {
            return null;
        }

        File file = null;
        byte[] bytes = null;

        if (path != null) {
            ContentsManager contentsManager = ContentsManager.getInstance();
            file = contentsManager.resolveUri(context, path, null);
            if (file == null || !file.isFile()) {
                return null;
            }
        } else if (data != null) {
            bytes = data.getBytes();
        } else {
            return null;
        }

        return new HttpUploader.UploadFile(file, bytes, name, filename, contentType,
                (base64 ?
                        HttpUploader.TransferEncoding.BASE64 :
                        HttpUploader.TransferEncoding.BINARY));
    }

    public final void stopDownload() {
        if (downloader != null) {
            if (!downloader.executor.isShutdown()) {
                // The running task sees the shutdown at its next read and ends as cancelled. The
                // fields stay set until onFinished answers 1003 and resets them; until then a new
                // download request is refused with 1000.
                downloader.executor.shutdown();
            }
        }
    }

    public final void stopUpload() {
        if (uploader != null) {
            if (!uploader.executor.isShutdown()) {
                // As for a download. The task itself deletes the temporary multipart body written
                // in UtilitiesAction once it has stopped sending it.
                uploader.executor.shutdown();
            }
        }
    }

    /**
     * Only asks the extractor to cancel; unzipper and the other unzip fields are cleared in
     * onFinish, not here.
     */
    public final void stopUnzip() {
        if (unzipper != null) {
            unzipper.cancel();
        }
    }

    @Override
    public void onEntry(File src, File dest, int current, int total) {
        // Clearing at each new entry drops source and destination, which onProgress only puts when
        // they map to a local path, so values from an earlier entry are not sent for this one.
        unzipProgressParams.clear();
    }

    @Override
    public void onProgress(File src, File dest, int currentEntryNum, int totalEntryNum, int currentCompressedSize, int currentCompressedOffset, int currentDecompressedSize, int currentDecompressedOffset, int totalCompressedSize, int totalDecompressedSize) {
        ContentsManager contentsManager = ContentsManager.getInstance();
        File fileSrc = contentsManager.toLocalPath(context, src);
        if (fileSrc != null) {
            unzipProgressParams.put("source", Uri.fromFile(fileSrc).toString());
        }
        File fileDest = contentsManager.toLocalPath(context, dest);
        if (fileDest != null) {
            unzipProgressParams.put("destination", Uri.fromFile(fileDest).toString());
        }
        // Only the entry counts are reported; the byte sizes and offsets passed in are not sent to
        // the script.
        unzipProgressParams.put("current", currentEntryNum);
        unzipProgressParams.put("total", totalEntryNum);
        invokeScript("onUnzipProgress", unzipProgressParams);
    }

    @Override
    public void onFinish(int result) {
        // Result 0 is the only success; every other result is answered with 1001.
        if (result == 0) {
            HashMap<String, Object> params = new HashMap<>();
            ContentsManager contentsManager = ContentsManager.getInstance();
            File fileSrc = contentsManager.toLocalPath(context, unzipSourceFile);
            if (fileSrc != null) {
                params.put("source", Uri.fromFile(fileSrc).toString());
            }
            File fileDest = contentsManager.toLocalPath(context, unzipDestinationFile);
            if (fileDest != null) {
                params.put("destination", Uri.fromFile(fileDest).toString());
            }
            fireEvent(unzipCallbackId, params);
        } else {
            failWithCode(unzipCallbackId, 1001);
        }

        // Reset after answering so the next unzip request is no longer refused with 1000.
        unzipper = null;
        unzipCallbackId = null;
        unzipSourceFile = null;
        unzipDestinationFile = null;
    }

    @Override
    public void onStart(HttpDownloader downloader) {
        // Cleared so a length from an earlier download is not sent with this first progress call,
        // which carries current 0 and no length.
        downloadProgressParams.clear();
        downloadProgressParams.put("source", downloader.url.toString());
        downloadProgressParams.put("current", 0);
        invokeScript("onDownloadProgress", downloadProgressParams);
    }

    @Override
    public void onProgress(HttpDownloader downloader, long current, long length) {
        downloadProgressParams.put("source", downloader.url.toString());
        downloadProgressParams.put("current", current);
        downloadProgressParams.put("length", length);
        invokeScript("onDownloadProgress", downloadProgressParams);
    }

    @Override
    public void onFinished(HttpDownloader downloader, HttpDownloader.ResultCode result) {
        if (HttpDownloader.ResultCode.SUCCESS == result) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("source", downloader.url.toString());
            params.put("httpStatus", downloader.statusCode);
            // The length is read from the written output file, not from a length reported during
            // the transfer.
            params.put("length", downloader.outputFile.length());
            File fileDest = ContentsManager.getInstance().toLocalPath(context, downloader.outputFile);
            if (fileDest != null) {
                params.put("destination", Uri.fromFile(fileDest).toString());
            }
            if (downloader.responseHeaders != null) {
                params.put("headers", downloader.responseHeaders);
            }
            fireEvent(downloadCallbackId, params);
        } else {
            // map the failure result to an API error code
            int ordinal = result.ordinal();
            // The ordinal picks the code: 1 gives 1003, 2 gives 1004, 3 gives 1001, 4 gives 1002,
            // and any other ordinal gives 1005. For example, ordinal 2 passes the ordinal != 1
            // test, fails ordinal != 2, and yields 1004.
            int errorCode = ordinal != 1 ? ordinal != 2 ? ordinal != 3 ? ordinal != 4 ? 1005 : 1002 : 1001 : 1004 : 1003;
            failWithCode(downloadCallbackId, errorCode);
        }
        // Frees the download slot so UtilitiesAction accepts the next download request.
        this.downloader = null;
        downloadCallbackId = null;
    }

    @Override
    public void onStart(HttpUploader uploader) {
        // Same reuse as for downloads, with the URL under destination because the data is sent to
        // it.
        uploadProgressParams.clear();
        uploadProgressParams.put("destination", uploader.url.toString());
        uploadProgressParams.put("current", 0);
        invokeScript("onUploadProgress", uploadProgressParams);
    }

    @Override
    public void onProgress(HttpUploader uploader, long current, long length) {
        uploadProgressParams.put("destination", uploader.url.toString());
        uploadProgressParams.put("current", current);
        uploadProgressParams.put("length", length);
        invokeScript("onUploadProgress", uploadProgressParams);
    }

    @Override
    public void onFinished(HttpUploader uploader, HttpUploader.ResultCode result) {
        if (HttpUploader.ResultCode.SUCCESS == result) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("destination", uploader.url.toString());
            params.put("httpStatus", uploader.statusCode);
            if (uploader.responseHeaders != null) {
                params.put("headers", uploader.responseHeaders);
            }
            final String responseBody = uploader.responseBody;
            // The response body is included only when the uploader stored one.
            if (responseBody != null) {
                params.put("response", responseBody);
            }
            fireEvent(uploadCallbackId, params);
        } else {
            // map the failure result to an API error code
            int ordinal = result.ordinal();
            // Same ordinal-to-code mapping as for downloads, applied to HttpUploader.ResultCode.
            int errorCode = ordinal != 1 ? ordinal != 2 ? ordinal != 3 ? ordinal != 4 ? 1005 : 1002 : 1001 : 1004 : 1003;
            failWithCode(uploadCallbackId, errorCode);
        }
        this.uploader = null;
        uploadCallbackId = null;
    }

    // Returns null unless the string is a valid http or https URL.
    public static URL toHttpUrl(String url) {
        URL validUrl = null;
        try {
            URI u = new URI(url);
            String scheme = u.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                validUrl = u.toURL();
            }
        } catch (MalformedURLException | URISyntaxException ignored) {
        }
        return validUrl;
    }

    @Override
    public void onResume() {
        stopDownload();
        stopUpload();
        stopUnzip();
    }

    @Override
    public void onPause() {
        // Pausing stops all three kinds of work at once.
        stopDownload();
        stopUpload();
        stopUnzip();
    }
}
