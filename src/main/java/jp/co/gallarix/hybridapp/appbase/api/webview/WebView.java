/*
 * Registers six API names on the ApiExecutor base class, and each is backed by a WebViewMethod
 * bound to this executor with its own index. Only loadUrl goes through registerObjectMethod; the
 * other five use registerNoArgMethod.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import android.content.Context;

import webview.WebViewMethod;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * WebView API executor class.
 */
public final class WebView extends ApiExecutor {

    public WebView(Context context) {
        super(context);
        registerNoArgMethod("goBack", new WebViewMethod(this, 0));
        registerNoArgMethod("goForward", new WebViewMethod(this, 1));
        registerNoArgMethod("reload", new WebViewMethod(this, 2));
        registerObjectMethod("loadUrl", new WebViewMethod(this, 3));
        registerNoArgMethod("canGoBack", new WebViewMethod(this, 4));
        registerNoArgMethod("canGoForward", new WebViewMethod(this, 5));
    }
}
