/*
 * On API 24 and above, the request-based override is used. It passes the request's Uri straight to
 * handleUrl without the parse-and-null check of the string overload.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * Android 7 (API 24 and above)
 *
 */
@TargetApi(Build.VERSION_CODES.N)
class ContentsWebViewClient24 extends ContentsWebViewClient23 {
    public ContentsWebViewClient24(Context context, ApiBridge api) {
        super(context, api);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(view, request.getUrl());
    }
}
