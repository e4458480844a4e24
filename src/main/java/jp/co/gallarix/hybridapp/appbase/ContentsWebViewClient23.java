/*
 * Handles page navigation and page-load events for the app's WebView. String URLs are parsed and
 * passed to handleUrl to decide whether the WebView loads them itself. On each page start it
 * notifies the API bridge and matches the page's relative URL against the shared ContentsManager
 * config to pick a screen orientation and a secure flag. It then hands both to an
 * OrientationUpdateRunnable on the activity's UI thread. The other callbacks do no visible work,
 * except that any SSL error cancels the load.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Objects;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * Must be built with a BaseActivity as context, because onPageStarted casts the context to
 * BaseActivity.
 */
class ContentsWebViewClient23 extends ContentsWebViewClient {
    public ContentsWebViewClient23(Context context, ApiBridge api) {
        super(context, api);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // A null Uri returns false, so the WebView loads the URL itself; otherwise handleUrl's
        // answer decides whether the WebView loads it.
        return uri != null && handleUrl(view, uri);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (KeyEvent.ACTION_UP == event.getAction()) {
            event.getKeyCode();
        }
        return super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {

    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {

    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Notify the bridge of the new URL.
        this.apiBridge.onHistoryUpdated(view, url);

        // Set the screen orientation.
        final ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        // relativeUrl may be null, and then no orientation or secure rule is tested.
        final String relativeUrl = manager.toRelativeUrl(url);
        final ContentsConfig config = manager.config;
        ContentsConfig.PreferredOrientation orientation = ContentsConfig.PreferredOrientation.UNSPECIFIED;
        if (null != config && null != relativeUrl) {
            // The first rule whose pattern is found in the URL ends the search, even if its bits
            // select neither orientation; e.g. orientation 3 has both bits set and leaves
            // UNSPECIFIED.
            for (ContentsConfig.OrientationRule rule : config.orientationRules) {
                if (null != rule.urlPattern && rule.urlPattern.matcher(relativeUrl).find()) {
                    // Bit 0 requests portrait, bit 1 requests landscape; both or neither leave it unspecified.
                    if ((rule.orientation & 1) != 0 && (rule.orientation & 2) == 0) {
                        orientation = ContentsConfig.PreferredOrientation.PORTRAIT;
                    } else if ((rule.orientation & 1) == 0 && (rule.orientation & 2) != 0) {
                        orientation = ContentsConfig.PreferredOrientation.LANDSCAPE;
                    }
                    break;
                }
            }
        }

        // UNSPECIFIED keeps SCREEN_ORIENTATION_SENSOR, so the device sensor chooses freely among
        // all orientations.
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        switch (orientation) {
        case PORTRAIT:
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            break;

        case LANDSCAPE:
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            break;
        }

        // Set HTTPs.
        boolean secure = false;
        if (null != config) {
            if (null != relativeUrl) {
                // Any one matching secure rule is enough to set the flag, so the loop stops at the
                // first hit.
                for (ContentsConfig.SecureUrlRule rule : config.secureUrlRules) {
                    if (rule.urlPattern.matcher(relativeUrl).find()) {
                        secure = true;
                        break;
                    }
                }
            }
        }

        final BaseActivity activity = (BaseActivity) this.context;
        // runOnUiThread runs the update at once when already on the UI thread, otherwise it posts
        // it there.
        activity.runOnUiThread(new OrientationUpdateRunnable(activity, relativeUrl, screenOrientation, secure));
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // Its only effect is a NullPointerException when apiBridge is null.
        Objects.requireNonNull(this.apiBridge);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Objects.requireNonNull(this.apiBridge);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.isRedirect();
        }
        request.isForMainFrame();
        // Returning null lets the WebView fetch every resource itself.
        return null;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every SSL error cancels the load, so such a page never proceeds.
        handler.cancel();
    }

    public static final int DEFAULT_FLAG = 0;
}
