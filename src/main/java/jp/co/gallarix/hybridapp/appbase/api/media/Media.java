/*
 * Registers the pickup and savePhoto calls, and turns a content URI into a map of facts about that
 * media. queryMedia first asks the resolver for the MIME type. It then copies the content once,
 * through a 4 KB buffer, into a base64 string and/or a cache temp file, as the flags ask. Finally
 * it reopens the URI to read the width and height of an image or video. Keys appear only when
 * their value was found, and an I/O or argument failure after the MIME query returns whatever was
 * collected so far.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Media extends ApiExecutor {

    // <editor-fold defaultstate="collapsed" desc="constractor">

    public Media(Context aContext) {
        super(aContext);
        // Both calls share MediaArgsMethod and differ only in the index passed to it.
        this.registerObjectMethod("pickup", new MediaArgsMethod(this, 0));
        this.registerObjectMethod("savePhoto", new MediaArgsMethod(this, 1));
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="interface">

    public final Map<String, Object> queryMedia(Uri aUri, boolean aSaveToCache, boolean aIncludeData) {
        // Callers must test each key for presence; none is guaranteed to be there.
        Map<String, Object> tmpResult = new HashMap<>();
        ContentResolver tmpResolver = context.getContentResolver();
        boolean tmpIsImage = false;
        boolean tmpIsVideo = false;
        // Only the first row is read, and a null cursor leaves both flags false. Exceptions from
        // this query are not caught here, unlike those in the block below.
        try (Cursor tmpCursor = tmpResolver.query(aUri, new String[] { MediaStore.MediaColumns.MIME_TYPE }, null, null, null)) {
            if (tmpCursor != null && tmpCursor.moveToFirst()) {
                int tmpIdx = tmpCursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                if (0 <= tmpIdx) {
                    String tmpMimeType = tmpCursor.getString(tmpIdx);
                    if (tmpMimeType != null) {
                        tmpResult.put("mimeType", tmpMimeType);
                        // Both patterns are prefix tests, so "image/png" counts as an image and
                        // "video/mp4" as a video.
                        Pattern tmpPattern = Pattern.compile("^image/.*$");
                        tmpIsImage = tmpPattern.matcher(tmpMimeType).find();

                        tmpPattern = Pattern.compile("^video/.*$");
                        tmpIsVideo = tmpPattern.matcher(tmpMimeType).find();
                    }
                }
            }
        }
        try (ParcelFileDescriptor tmpPfd = tmpResolver.openFileDescriptor(aUri, "r")) {
            if (tmpPfd == null) return tmpResult;
            FileDescriptor tmpFileDesc = tmpPfd.getFileDescriptor();
            if (tmpFileDesc == null) return tmpResult;
            // With neither flag set, the method returns before the size probe, so only mimeType
            // can be present.
            if (!aIncludeData && !aSaveToCache) return tmpResult;

            File tmpFile = null;
            if (aSaveToCache) {
                // If creating the temp file throws, the outer catch returns a map holding at most
                // mimeType.
                tmpFile = File.createTempFile("api_media_pickup_", ".tmp", context.getCacheDir());
            }
            String tmpData = null;
            try (FileInputStream tmpFin = new FileInputStream(tmpFileDesc);
                    ByteArrayOutputStream tmpOs = aIncludeData ? new ByteArrayOutputStream() : null;
                    Base64OutputStream tmpOsBase64 = tmpOs != null ? new Base64OutputStream(tmpOs, Base64.NO_WRAP) : null;
                    FileOutputStream tmpOsFile = tmpFile != null ? new FileOutputStream(tmpFile) : null) {
                byte[] tmpBuf = new byte[4096];
                int tmpReadLen;
                // read returns -1 at the end of the stream, which ends the loop.
                while (0 <= (tmpReadLen = tmpFin.read(tmpBuf, 0, tmpBuf.length))) {
                    if (tmpOsBase64 != null) {
                        tmpOsBase64.write(tmpBuf, 0, tmpReadLen);
                    }
                    if (tmpOsFile != null) {
                        tmpOsFile.write(tmpBuf, 0, tmpReadLen);
                    }
                }
                if (tmpOsBase64 != null) {
                    // closing encodes the final partial block and padding
                    tmpOsBase64.close();
                    // The whole file is held in memory as base64, about 4/3 of its size. The
                    // output is ASCII, so decoding it as UTF-8 is exact.
                    tmpData = new String(tmpOs.toByteArray(), StandardCharsets.UTF_8);
                }
                if (tmpOsFile != null) {
                    tmpOsFile.flush();
                }
            } catch (IOException e) {
                // A partial copy is deleted and no path is reported. tmpData stays null, so no data
                // is reported either.
                if (tmpFile != null) {
                    tmpFile.delete();
                }
                tmpFile = null;
            }

            if (aIncludeData && tmpData != null) {
                tmpResult.put("data", tmpData);
            }
            if (aSaveToCache && tmpFile != null) {
                ContentsManager tmpCm = ContentsManager.getInstance();
                // The path is reported only when toLocalPath gives a file back.
                File tmpLocalFile = tmpCm.toLocalPath(context, tmpFile);
                if (tmpLocalFile != null) {
                    String tmpPath = Uri.fromFile(tmpLocalFile).toString();
                    tmpResult.put("path", tmpPath);
                }
            }

            // The -1 sentinel stays for media that is neither image nor video, and the positivity
            // checks below drop it.
            int tmpWidth = -1;
            int tmpHeight = -1;
            if (tmpIsImage) {
                BitmapFactory.Options tmpOpts = new BitmapFactory.Options();
                // Reads only the header, so no pixels are allocated. If decoding fails, outWidth
                // and outHeight stay non-positive and are left out. The copy above has read the
                // descriptor to its end, so the header is read from a stream of its own.
                tmpOpts.inJustDecodeBounds = true;
                try (InputStream tmpIn = tmpResolver.openInputStream(aUri)) {
                    BitmapFactory.decodeStream(tmpIn, null, tmpOpts);
                }

                tmpWidth = tmpOpts.outWidth;
                tmpHeight = tmpOpts.outHeight;
            }
            if (tmpIsVideo) {
                MediaMetadataRetriever tmpMmr = new MediaMetadataRetriever();
                // Opened anew by URI, like the image header above: the copy has used up the
                // descriptor.
                tmpMmr.setDataSource(context, aUri);

                // If no frame comes back, both sizes stay -1 and are omitted. The bitmap is
                // recycled at once, since only its dimensions are needed.
                Bitmap tmpBmp = tmpMmr.getFrameAtTime();
                if (tmpBmp != null) {
                    tmpWidth = tmpBmp.getWidth();
                    tmpHeight = tmpBmp.getHeight();
                    tmpBmp.recycle();
                }
                tmpMmr.release();
            }
            if (0 < tmpWidth) {
                tmpResult.put("width", tmpWidth);
            }
            if (0 < tmpHeight) {
                tmpResult.put("height", tmpHeight);
            }
        } catch (IOException | IllegalArgumentException e) {
            return tmpResult;
        }
        return tmpResult;
    }

    // </editor-fold>

}
