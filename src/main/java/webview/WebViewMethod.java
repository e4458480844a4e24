/*
 * Forwards navigation calls to the page's WebView. The no-argument invoke passes a null URL, while
 * the other reads url and resolves it first. Both end in run, which checks for the WebView and
 * posts the action to the UI thread. The answer is sent from that UI-thread task, after the
 * WebView call has returned.
 */
package webview;

import android.app.Activity;
import android.net.Uri;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The webview API's methods, chosen by index: 0 goBack, 1 goForward, 2 reload, 3 loadUrl {url},
 * 4 canGoBack, 5 canGoForward. Each acts on the page's WebView on the UI thread and answers from
 * there.
 */
public final class WebViewMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final WebView api;
    public final int index;

    public WebViewMethod(WebView api, int index) {
        this.api = api;
        this.index = index;
    }

    @Override
    public boolean invoke(String callbackId) {
        // The URL is not used by the no-argument methods.
        return run(callbackId, null);
    }

    @Override
    public boolean invoke(String callbackId, JSONObject args) {
        String url;
        try {
            // A missing url answers error 1 before anything is posted.
            url = JSONUtilities.getOptionalString(args, "url").get();
        } catch (JSONException | NoSuchElementException e) {
            api.fail(callbackId, new ApiError(1, null));
            return true;
        }
        // A URL without a scheme is a path on the local contents server, as the fragment takes it.
        if (Uri.parse(url).getScheme() == null) {
            // For example, a bare path such as index.html becomes a URL on the local contents
            // server.
            url = ContentsManager.getInstance().getServerUrl(url);
        }
        return run(callbackId, url);
    }

    private boolean run(String callbackId, String url) {
        // Fetched on the calling thread; if there is no WebView, run returns false without
        // answering.
        android.webkit.WebView webView = api.getWebView();
        if (webView == null) {
            return false;
        }
        ((Activity) api.context).runOnUiThread(() -> {
            // index picks the action; webView and url are captured by the posted lambda.
            switch (index) {
                case 0:
                    webView.goBack();
                    api.fireEvent(callbackId);
                    break;
                case 1:
                    webView.goForward();
                    api.fireEvent(callbackId);
                    break;
                case 2:
                    webView.reload();
                    api.fireEvent(callbackId);
                    break;
                case 3:
                    webView.loadUrl(url);
                    api.fireEvent(callbackId);
                    break;
                case 4:
                    // The history check is read on the UI thread, so it reflects the history at
                    // the moment the task runs.
                    api.fireEvent(callbackId, webView.canGoBack());
                    break;
                default:
                    api.fireEvent(callbackId, webView.canGoForward());
                    break;
            }
        });
        return true;
    }
}
