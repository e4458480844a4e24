/*
 * WebView client for API 27 and above. It adds nothing to ContentsWebViewClient26 and hands the
 * context and the bridge straight to its constructor.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * Android 8.1 (API 27 and above)
 *
 */
@TargetApi(Build.VERSION_CODES.O_MR1)
class ContentsWebViewClient27 extends ContentsWebViewClient26 {
    public ContentsWebViewClient27(Context context, ApiBridge api) {
        super(context, api);
    }
}
