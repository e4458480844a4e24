/*
 * Carries out the six script methods that Utilities registers, choosing the behaviour from
 * actionIndex. The argument-taking invoke validates the JSON arguments, builds the worker, stores
 * it with the callback id in the shared Utilities fields and starts it; the Utilities listener
 * methods then answer the callback. A validation problem is reported at once through fail. Inside
 * each branch a labeled block named request collects the error: a break request skips to the
 * single fail call after the block, while success returns directly. The no-argument invoke cancels
 * the matching worker.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UtilitiesAction implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {
    /**
     * Matches the registration in Utilities: 0 download, 1 cancelDownload, 2 upload, 3
     * cancelUpload, 4 unzip, 5 cancelUnzip. Only 0 to 3 are tested exactly, so any other index
     * reaches the unzip branches.
     */
    public final int actionIndex;
    public final Utilities utilities;

    public UtilitiesAction(final Utilities utilities, final int actionIndex) {
        this.actionIndex = actionIndex;
        this.utilities = utilities;
    }

    @Override
    public boolean invoke(String callbackId) {
        final Utilities utilities = this.utilities;
        switch (actionIndex) {
            // cancelDownload
            case 1: {
                utilities.stopDownload();
                // The cancel callback is answered right after the stop request and does not wait
                // for the worker to end; it also succeeds when nothing was running, since the stop
                // methods do nothing on a null worker.
                utilities.fireEvent(callbackId);
                break;
            }
            // cancelUpload
            case 3: {
                utilities.stopUpload();
                utilities.fireEvent(callbackId);
                break;
            }
            // cancelUnzip
            default: {
                utilities.stopUnzip();
                utilities.fireEvent(callbackId);
                break;
            }
        }
        return true;
    }

    @Override
    public boolean invoke(String callbackId, JSONObject args) {
        final Utilities utilities = this.utilities;
        switch (actionIndex) {
            // download
            case 0: {
                // A stored downloader means a download has not finished yet, so a second one is
                // refused with 1000 before any argument is read.
                if (utilities.downloader != null) {
                    utilities.fail(callbackId, new ApiError(1000, null));
                } else {
                    ApiError error;
                    request: {
                        String source;
                        String destination;
                        JSONObject jsonHeaders;
                        try {
                            // Only source has no default, unlike destination and headers; a
                            // JSONException or NoSuchElementException while reading any of them
                            // ends with error 1.
                            source = JSONUtilities.getOptionalString(args, "source").get();
                            destination = JSONUtilities.getOptionalStringOrDefault(
                                    args, "destination", null).get();
                            jsonHeaders = JSONUtilities.getOptionalJsonObjectOrDefault(
                                    args, "headers", null).get();
                        } catch (JSONException | NoSuchElementException ignored) {
                            error = new ApiError(1, null);
                            break request;
                        }

                        // The source must be an absolute http or https URL, otherwise error 1.
                        URL url = Utilities.toHttpUrl(source);
                        if (url == null) {
                            error = new ApiError(1, null);
                        } else {
                            File outputFile;
                            // A given destination is resolved through ContentsManager, and a null
                            // result there gives error 1. Without a destination the data goes to a
                            // new, uniquely named temporary file in the cache directory, and
                            // failing to create it gives 1001.
                            if (destination != null) {
                                ContentsManager contentsManager = ContentsManager.getInstance();
                                outputFile = contentsManager.resolveUri(utilities.context, destination, null);
                            } else {
                                try {
                                    outputFile = File.createTempFile("api_download_", ".tmp", utilities.context.getCacheDir());
                                } catch (IOException ex) {
                                    error = new ApiError(1001, null);
                                    break request;
                                }
                            }
                            if (outputFile == null) {
                                error = new ApiError(1, null);
                            } else {
                                // A file with no parent path gives error 1. A missing parent
                                // directory is created, and 1001 is returned when that fails.
                                File parentDir = outputFile.getParentFile();
                                if (parentDir == null) {
                                    error = new ApiError(1, null);
                                } else {
                                    if (parentDir.exists() || parentDir.mkdirs()) {
                                        Map<String, String> headers = null;
                                        if (jsonHeaders != null) {
                                            // Every header value must be a JSON string; a single
                                            // number or nested object turns the whole request into
                                            // error 1.
                                            headers = Utilities.toStringMap(jsonHeaders);
                                            if (headers == null) {
                                                error = new ApiError(1, null);
                                                break request;
                                            }
                                        }
                                        HttpDownloader downloader = new HttpDownloader(url, headers,
                                                null, HttpDownloader.HttpMethod.GET, outputFile);
                                        // The fields and listener are set before the task is
                                        // handed to the executor, so callbacks fired from the task
                                        // find the callback id to answer.
                                        utilities.downloader = downloader;
                                        utilities.downloadCallbackId = callbackId;
                                        downloader.listener = utilities;
                                        downloader.executor.execute(downloader);
                                        return true;
                                    } else {
                                        error = new ApiError(1001, null);
                                    }
                                }
                            }
                        }
                    }
                    utilities.fail(callbackId, error);
                }
                return true;
            }
            // upload
            case 2: {
                // Only one upload at a time; a second request fails with 1000.
                if (utilities.uploader != null) {
                    utilities.fail(callbackId, new ApiError(1000, null));
                    return true;
                }
                ArrayList<HttpUploader.UploadFile> files = new ArrayList<>();
                ApiError error;
                request: {
                    String destination;
                    JSONObject jsonHeaders;
                    try {
                        // The source may be one part object or an array of them. Each array item
                        // must be an object that parseUploadFile accepts, and the first bad item
                        // ends the request with error 1.
                        final Object sourceValue = args.opt("source");
                        if (sourceValue instanceof JSONObject) {
                            HttpUploader.UploadFile file = utilities.parseUploadFile((JSONObject) sourceValue);
                            if (file == null) {
                                error = new ApiError(1, null);
                                break request;
                            }
                            files.add(file);
                        } else if (sourceValue instanceof JSONArray) {
                            JSONArray sources = (JSONArray) sourceValue;
                            for (int i = 0, l = sources.length(); i < l; ++i) {
                                Object item = sources.opt(i);
                                HttpUploader.UploadFile file = (item instanceof JSONObject) ?
                                        utilities.parseUploadFile((JSONObject) item) : null;
                                if (file == null) {
                                    error = new ApiError(1, null);
                                    break request;
                                }
                                files.add(file);
                            }
                        } else {
                            error = new ApiError(1, null);
                            break request;
                        }
                        // The destination is required and must later pass the http or https check.
                        destination = JSONUtilities.getOptionalString(args, "destination").get();
                        jsonHeaders = JSONUtilities.getOptionalJsonObjectOrDefault(
                                args, "headers", null).get();
                    } catch (JSONException | NoSuchElementException ignored) {
                        error = new ApiError(1, null);
                        break request;
                    }

                    // An empty source array leaves no parts and is refused with error 1.
                    if (files.isEmpty()) {
                        error = new ApiError(1, null);
                    } else {
                        URL url = Utilities.toHttpUrl(destination);
                        if (url == null) {
                            error = new ApiError(1, null);
                        } else {
                            Map<String, String> headers = null;
                            if (jsonHeaders != null) {
                                headers = Utilities.toStringMap(jsonHeaders);
                                if (headers == null) {
                                    error = new ApiError(1, null);
                                    break request;
                                }
                            }
                            HttpUploader uploader = new HttpUploader(url, headers,
                                    HttpUploader.HttpMethod.POST, files);
                            // Stored before the body is written so the upload slot reads as busy;
                            // it is cleared again below when preparing fails.
                            utilities.uploader = uploader;

                            // write the multipart request body into a temporary file
                            boolean prepared = false;
                            if (uploader.file == null) {
                                // The boundary is 32 lowercase hex digits from a random UUID with
                                // its hyphens removed.
                                uploader.boundary = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                                try {
                                    uploader.file = File.createTempFile("api_upload_", ".tmp", utilities.context.getCacheDir());
                                    try (FileOutputStream stream = new FileOutputStream(uploader.file)) {
                                        for (HttpUploader.UploadFile uploadFile : uploader.files) {
                                            // Exactly one of fileStream and dataStream is opened,
                                            // depending on whether the part came from a path, and
                                            // input points at that one. The Base64 encoder wraps
                                            // the output only for base64 parts and puts CRLF line
                                            // breaks inside the encoded text.
                                            try (FileInputStream fileStream = uploadFile.file != null ?
                                                         new FileInputStream(uploadFile.file) : null;
                                                 ByteArrayInputStream dataStream = fileStream == null ?
                                                         new ByteArrayInputStream(uploadFile.data) : null;
                                                 InputStream input = fileStream != null ? fileStream : dataStream;
                                                 Base64OutputStream base64Stream =
                                                         HttpUploader.TransferEncoding.BASE64 == uploadFile.transferEncoding ?
                                                                 new Base64OutputStream(stream, Base64.CRLF | Base64.NO_CLOSE) : null) {
                                                // Each part is written as a boundary line, a
                                                // Content-Disposition line with optional name and
                                                // filename, an optional Content-Type line, a
                                                // Content-Transfer-Encoding line and a blank line,
                                                // followed by the data and CRLF. For a part named f
                                                // with filename a.txt and boundary B, the header
                                                // starts --B, then Content-Disposition: form-data;
                                                // name="f"; filename="a.txt", each line ending in
                                                // CRLF.
                                                StringBuilder header = new StringBuilder(
                                                        String.format("--%s\r\n", uploader.boundary));
                                                header.append("Content-Disposition: form-data");
                                                if (uploadFile.fieldName != null) {
                                                    header.append(String.format("; name=\"%s\"", uploadFile.fieldName));
                                                }
                                                if (uploadFile.fileName != null) {
                                                    header.append(String.format("; filename=\"%s\"", uploadFile.fileName));
                                                }
                                                header.append("\r\n");
                                                if (uploadFile.contentType != null) {
                                                    header.append(String.format("Content-Type: %s\r\n", uploadFile.contentType));
                                                }
                                                header.append(String.format("Content-Transfer-Encoding: %s\r\n",
                                                        uploadFile.transferEncoding.value)).append("\r\n");
                                                stream.write(header.toString().getBytes());

                                                int read;
                                                // The uploader's one buffer is reused for every
                                                // part; raw bytes go straight to the file, and
                                                // base64 bytes go through the encoder.
                                                while ((read = input.read(uploader.buffer)) >= 0) {
                                                    (base64Stream != null ? base64Stream : stream)
                                                            .write(uploader.buffer, 0, read);
                                                }
                                                if (base64Stream != null) {
                                                    // Closing writes the encoder's last characters
                                                    // (flag NO_CLOSE keeps the file stream open), so
                                                    // they come before the separator.
                                                    base64Stream.close();
                                                }
                                                stream.write("\r\n".getBytes());
                                            }
                                        }
                                        // The closing delimiter is the boundary with two trailing
                                        // hyphens, which ends the multipart body.
                                        stream.write(String.format("--%s--\r\n", uploader.boundary).getBytes());
                                        stream.flush();
                                    }
                                    prepared = true;
                                } catch (IOException ignored) {
                                    // the incomplete temporary file is removed below
                                }
                                // Any IOException leaves prepared false, so the partly written
                                // temporary file is deleted and the field cleared.
                                if (!prepared && uploader.file != null) {
                                    uploader.file.delete();
                                    uploader.file = null;
                                }
                            }

                            // Only a fully written body starts the upload; a failure to prepare it
                            // is reported as error 1, not 1001.
                            if (prepared) {
                                utilities.uploadCallbackId = callbackId;
                                uploader.listener = utilities;
                                uploader.executor.execute(uploader);
                                return true;
                            } else {
                                // Cleared so that later uploads are not refused as busy.
                                utilities.uploader = null;
                                error = new ApiError(1, null);
                            }
                        }
                    }
                }
                utilities.fail(callbackId, error);
                return true;
            }
            // unzip
            default: {
                // Same busy rule as for downloads: a stored extractor refuses a new unzip with
                // 1000.
                if (utilities.unzipper != null) {
                    utilities.fail(callbackId, new ApiError(1000, null));
                } else {
                    ApiError error;
                    request: {
                        String source;
                        String destination;
                        try {
                            // Both source and destination are required, and each is resolved
                            // through ContentsManager; a null result for either gives error 1.
                            source = JSONUtilities.getOptionalString(args, "source").get();
                            destination = JSONUtilities.getOptionalString(args, "destination").get();
                        } catch (JSONException | NoSuchElementException ignored) {
                            error = new ApiError(1, null);
                            break request;
                        }
                        File sourceFile = ContentsManager.getInstance().resolveUri(utilities.context, source, null);
                        if (sourceFile == null) {
                            error = new ApiError(1, null);
                        } else {
                            File destinationFile = ContentsManager.getInstance().resolveUri(utilities.context, destination, null);
                            if (destinationFile != null) {
                                utilities.unzipper = new ZipExtractor();
                                // The extractor holds Utilities as its listener only through a
                                // WeakReference.
                                utilities.unzipper.listener = new WeakReference<>(utilities);
                                // A source that cannot be opened gives 1001, and the extractor is
                                // dropped at once so the next unzip is not refused as busy.
                                if (!utilities.unzipper.open(sourceFile)) {
                                    utilities.fail(callbackId, new ApiError(1001, null));
                                    utilities.unzipper = null;
                                    return true;
                                }
                                // Stored before extract because onFinish reads the callback id,
                                // source and destination and then clears them.
                                utilities.unzipCallbackId = callbackId;
                                utilities.unzipSourceFile = sourceFile;
                                utilities.unzipDestinationFile = destinationFile;
                                utilities.unzipper.extract(destinationFile);
                                return true;
                            }
                            error = new ApiError(1, null);
                        }
                    }
                    utilities.fail(callbackId, error);
                }
                return true;
            }
        }
    }
}
