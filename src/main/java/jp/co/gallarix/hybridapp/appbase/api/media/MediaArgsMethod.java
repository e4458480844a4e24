/*
 * Handles two media calls from the app's script bridge, picked by the mode fixed at construction:
 * mode 0 opens the system document picker, and every other mode saves an image into the shared
 * image collection. Picking turns the JSON arguments into an ACTION_OPEN_DOCUMENT intent and
 * starts it on the UI thread through an IntentLauncher, while a MediaPickupCallback holding the
 * callback id and the file/data flags delivers the result later. Saving reads the image from a
 * resolved path or from base64 data, detects its format, writes it through MediaStore, broadcasts
 * a scan and reports to the Media object. invoke returns true on every path; errors go through
 * media.fail with a numeric code.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.FileUtilities;
import jp.co.gallarix.hybridapp.appbase.ImageFormat;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import capture.IntentLauncher;

public final class MediaArgsMethod implements ApiExecutor.ObjectArgsMethod {

    /**
     * Supplies the context and the fail/fireEvent reporting used by both branches.
     */
    public final Media media;
    /**
     * 0 selects picking; any other value falls to the default branch and saves an image.
     */
    public final int mode;

    public MediaArgsMethod(Media media, int mode) {
        this.mode = mode;
        this.media = media;
    }

    @Override
    public final boolean invoke(final String callbackId, final JSONObject args) {
        switch (this.mode) {
            case 0: {
                String mimeType;
                String[] mimeTypes;
                boolean multipleChoice;
                boolean requestAsFile;
                boolean requestAsData;
                try {
                    JSONArray mimeTypeArray = args.optJSONArray("mimeType");
                    mimeType = "*/*";
                    if (mimeTypeArray != null) {
                        // An array with any non-string element ends the call with error 1 before
                        // any intent is built.
                        if (!JSONUtilities.isStringArray(mimeTypeArray)) {
                            this.media.fail(callbackId, new ApiError(1, null));
                            return true;
                        }
                        ArrayList<String> list = new ArrayList<>();
                        int length = mimeTypeArray.length();
                        for (int i = 0; i < length; i++) {
                            String item = mimeTypeArray.optString(i);
                            if (item != null) {
                                list.add(item);
                            }
                        }
                        mimeTypes = new String[list.size()];
                        list.toArray(mimeTypes);
                    } else {
                        // The .get() calls here can throw NoSuchElementException, which is caught
                        // below together with JSONException and reported as error 1.
                        mimeType = JSONUtilities.getOptionalStringOrDefault(args, "mimeType", "*/*").get();
                        mimeTypes = null;
                    }
                    multipleChoice = JSONUtilities.getOptionalBoolean(args, "multipleChoice", false).get();
                    requestAsFile = JSONUtilities.getOptionalBoolean(args, "requestAsFile", false).get();
                    requestAsData = JSONUtilities.getOptionalBoolean(args, "requestAsData", false).get();
                } catch (JSONException | NoSuchElementException ex) {
                    this.media.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType(mimeType);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multipleChoice);
                if (mimeTypes != null) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                }
                // The handler carries requestAsFile and requestAsData so it can decide how to
                // return the picked documents once the picker answers.
                MediaPickupCallback handler = new MediaPickupCallback(this.media, callbackId, requestAsFile, requestAsData);
                IntentLauncher launcher = new IntentLauncher(this.media, intent, handler);
                ((Activity) this.media.context).runOnUiThread(launcher);
                // Returns before the user picks anything; the outcome reaches the caller only
                // through the handler.
                return true;
            }
            default: {
                String path;
                String base64Data;
                try {
                    // Error codes used in this branch: 1 for bad arguments, 1002 when the resolved
                    // file can't be opened, 1001 for an unrecognized format or a failed store
                    // insert, 1003 for a failed write.
                    path = JSONUtilities.getOptionalStringOrDefault(args, "path", null).get();
                    base64Data = JSONUtilities.getOptionalStringOrDefault(args, "data", null).get();
                } catch (JSONException | NoSuchElementException ex) {
                    this.media.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                if (path == null && base64Data == null) {
                    this.media.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                byte[] binary = null;
                File srcFile = null;
                ImageFormat format = ImageFormat.UNKNOWN;
                // When both "path" and "data" are given, the path wins and the data is never
                // decoded.
                if (path != null) {
                    srcFile = ContentsManager.getInstance().resolveUri(this.media.context, path, null);
                    if (srcFile == null) {
                        this.media.fail(callbackId, new ApiError(1, null));
                        return true;
                    }
                    // Detection consumes this stream, so the later copy opens the source again and
                    // starts from byte 0.
                    try (FileInputStream fis = new FileInputStream(srcFile)) {
                        format = ImageFormat.detect(fis);
                    } catch (FileNotFoundException ex) {
                        this.media.fail(callbackId, new ApiError(1002, null));
                        return true;
                    } catch (IOException ex) {
                        // A read error during detection leaves the format UNKNOWN, which the check
                        // below turns into error 1001.
                        format = ImageFormat.UNKNOWN;
                    }
                } else {
                    try {
                        // Malformed base64 makes decode throw IllegalArgumentException, reported
                        // as error 1.
                        binary = Base64.decode(base64Data, Base64.DEFAULT);
                        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(binary)) {
                            format = ImageFormat.detect(inputStream);
                        } catch (IOException ex) {
                            format = ImageFormat.UNKNOWN;
                        }
                    } catch (IllegalArgumentException ex) {
                        this.media.fail(callbackId, new ApiError(1, null));
                        return true;
                    }
                }
                // Only recognized image formats go on; format.mimeType becomes the MIME_TYPE of
                // the new store row.
                if (ImageFormat.UNKNOWN == format) {
                    this.media.fail(callbackId, new ApiError(1001, null));
                    return true;
                }
                final Context context = this.media.context;
                ContentResolver resolver = context.getContentResolver();
                Uri contentUri = null;
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Insert a pending entry, write the image through its descriptor, then publish it
                    contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                    // While IS_PENDING is 1 other apps don't see the row; it is cleared only after
                    // the bytes are fully written.
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    contentUri = resolver.insert(collection, contentValues);
                    // A null insert skips the write, leaving contentUri null so the final check
                    // reports error 1001.
                    if (contentUri != null) {
                        CancellationSignal cancel = new CancellationSignal();
                        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(contentUri, "w", cancel)) {
                            FileDescriptor fd = (pfd != null ? pfd.getFileDescriptor() : null);
                            // Without a usable descriptor the empty pending row is deleted before
                            // failing, so no hidden entry stays behind.
                            if (fd == null) {
                                resolver.delete(contentUri, null, null);
                                this.media.fail(callbackId, new ApiError(1003, null));
                                return true;
                            }
                            try (FileOutputStream fos = new FileOutputStream(fd)) {
                                // Reads from the source file when a path was given, otherwise from
                                // the decoded bytes.
                                try (InputStream is = (srcFile != null
                                                        ? new FileInputStream(srcFile)
                                                        : new ByteArrayInputStream(binary)))
                                {
                                    // Copies in 4096-byte chunks: a 10000-byte image is read as
                                    // 4096, 4096 and 1808 bytes, then read returns -1 and the loop
                                    // flushes and stops.
                                    byte[] b = new byte[4096];
                                    for (;;) {
                                        int len = is.read(b);
                                        if (len < 0) {
                                            fos.flush();
                                            break;
                                        }
                                        fos.write(b, 0, len);
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // The pending entry is removed rather than left hidden in the store.
                            resolver.delete(contentUri, null, null);
                            this.media.fail(callbackId, new ApiError(1003, null));
                            return true;
                        }
                        // Clearing first makes the update touch only IS_PENDING, leaving MIME_TYPE
                        // and DATE_TAKEN as inserted.
                        contentValues.clear();
                        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(contentUri, contentValues, null, null);
                    }
                } else {
                    // Before Android Q the file is written directly into a public folder, DCIM
                    // first and Pictures as fallback, and then registered by path.
                    File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    if (pictureDirectory == null) {
                        pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        if (pictureDirectory == null) {
                            this.media.fail(callbackId, new ApiError(1003, null));
                            return true;
                        }
                    }
                    try {
                        // createTempFile picks a unique "image_…" name with the format's extension,
                        // so repeated saves never overwrite each other.
                        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(format.mimeType);
                        // For image/png the MIME map gives "png", so the suffix is ".png"; an
                        // unmapped type gets ".tmp".
                        File outFile = File.createTempFile("image_", extension != null ? "." + extension : ".tmp", pictureDirectory);
                        if (srcFile != null) {
                            // A null result from copyFile is treated as a failed copy and reported
                            // as 1003.
                            if (FileUtilities.copyFile(srcFile, outFile, false, true) == null) {
                                this.media.fail(callbackId, new ApiError(1003, null));
                                return true;
                            }
                        } else {
                            try (FileOutputStream outStream = new FileOutputStream(outFile)) {
                                outStream.write(binary);
                                outStream.flush();
                            }
                        }
                        // The row still carries MIME_TYPE from above; DATA points the store at the
                        // file just written.
                        contentValues.put(MediaStore.Images.Media.DATA, outFile.getAbsolutePath());
                        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        contentUri = resolver.insert(collection, contentValues);
                    } catch (IOException ex) {
                        this.media.fail(callbackId, new ApiError(1003, null));
                        return true;
                    }
                }
                // contentUri is null here only when the insert failed in either branch, which is
                // reported as 1001 rather than as a write error.
                if (contentUri != null) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(contentUri);
                    // The scan broadcast carries the new content URI; success reaches the script
                    // side through fireEvent with the same callback id.
                    context.sendBroadcast(intent);
                    this.media.fireEvent(callbackId);
                } else {
                    this.media.fail(callbackId, new ApiError(1001, null));
                }
                return true;
            }
        }
    }
}
