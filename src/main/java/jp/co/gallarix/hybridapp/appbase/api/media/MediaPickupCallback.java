/*
 * Turns the picker's activity result into a list with one map per selected URI, each built by
 * Media.queryMedia using flags fixed at construction. The list is then sent under the stored
 * callback id, and any failure is reported as error 1000.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

class MediaPickupCallback implements ApiExecutor.ActivityResultCallback {

    // <editor-fold defaultstate="collapsed" desc="interface">

    @Override
    public void onResult(Intent aData) {
        ArrayList<Map<String, Object>> tmpList = new ArrayList<>();
        // A null intent still fires a success event, with an empty list.
        if (aData != null) {
            Uri tmpUri = aData.getData();
            // A single data URI takes precedence; clip data is read only when getData is null.
            if (tmpUri == null) {
                // multiple selection arrives as clip data
                ClipData tmpClipData = aData.getClipData();
                if (tmpClipData != null) {
                    int tmpCount = tmpClipData.getItemCount();
                    for (int i = 0; i < tmpCount; i++) {
                        // Items are queried in clip order, so the list follows the selection
                        // order.
                        tmpList.add(media.queryMedia(tmpClipData.getItemAt(i).getUri(), saveToCache, includeData));
                    }
                }
            } else {
                tmpList.add(media.queryMedia(tmpUri, saveToCache, includeData));
            }
        }
        media.fireEvent(callbackId, tmpList);
    }

    @Override
    public void onFailure(int aResultCode, Exception e) {
        // Every result code and exception maps to the same error 1000.
        media.fail(callbackId, new ApiError(1000, null));
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="variable">

    public final Media media;
    public final String callbackId;
    public final boolean saveToCache;
    public final boolean includeData;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="constractor">

    public MediaPickupCallback(Media aMedia, String aCallbackId, boolean aSaveToCache, boolean aIncludeData) {
        // All four fields are set once here and never change.
        media = aMedia;
        callbackId = aCallbackId;
        saveToCache = aSaveToCache;
        includeData = aIncludeData;
    }

    // </editor-fold>
}
