package jp.co.gallarix.hybridapp.appbase;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * Android 8 (API 26 and above)
 *
 */
@TargetApi(Build.VERSION_CODES.O)
class ContentsWebViewClient26 extends ContentsWebViewClient24 {
    /**
     * Constructs ContentsWebViewClient
     * @param context Caller context
     * @param api API
     */
    public ContentsWebViewClient26(Context context, ApiBridge api) {
        // Adds no behaviour beyond ContentsWebViewClient24; it only gives a distinct type marked
        // for API 26.
        super(context, api);
    }
}
