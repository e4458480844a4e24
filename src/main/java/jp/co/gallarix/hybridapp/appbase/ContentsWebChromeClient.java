/*
 * Chrome client for the contents WebView, routing web requests for location and file picking
 * through ApiBridge and its fragment. A geolocation prompt is granted at once if either location
 * permission is held. Otherwise it is denied when a rationale should be shown, or fine location is
 * requested, with GeolocationPermissionHandler answering the WebView later. File choosers launch
 * the WebView's own chooser intent and send the result back through ActivityResultAdapter.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

abstract class ContentsWebChromeClient extends WebChromeClient {
    public static final int DEFAULT_FLAGS = 0;
    public final Context context;
    public final ApiBridge apiBridge;

    public ContentsWebChromeClient(@NonNull Context context, @NonNull ApiBridge bridge) {
        this.context = context;
        this.apiBridge = bridge;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        WebView.HitTestResult result = view.getHitTestResult();
        if (null != result
                && WebView.HitTestResult.SRC_ANCHOR_TYPE == result.getType()) {
            String url = result.getExtra();
            if (null != url) {
                Uri.parse(url);
            }
        }
        // Returning false tells the WebView that no new window was created.
        return false;
    }

    @Override
    public void onCloseWindow(WebView view) {
        // do nothing
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(@NonNull String origin, @NonNull GeolocationPermissions.Callback callback) {
        // The Activity cast below assumes the Context is an Activity whenever neither permission
        // is granted.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            final Activity activity = (Activity) context;
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The third argument, false, means the WebView does not retain this decision, so
                // the next request prompts again.
                callback.invoke(origin, false, false);
            } else {
                apiBridge.requestPermissions(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, new GeolocationPermissionHandler(callback, origin));
            }
        } else {
            callback.invoke(origin, true, false);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks console messages as handled, so the WebView's default console
        // output is suppressed.
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Only a BaseActivity host can launch the chooser; returning false tells the WebView no
        // chooser was shown, and returning true commits to calling filePathCallback.
        if (context instanceof BaseActivity) {
            try {
                apiBridge.contentsFragment.launchActivityForResult(
                        fileChooserParams.createIntent(),
                        new ActivityResultAdapter(filePathCallback));
                return true;
            } catch (ActivityNotFoundException ex) {
                return false;
            }
        } else {
            return false;
        }
    }
}
