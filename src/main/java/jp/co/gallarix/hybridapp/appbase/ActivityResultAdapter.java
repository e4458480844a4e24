/*
 * Bridges androidx Activity Result callbacks either to a WebView file-chooser ValueCallback or to
 * handlers waiting on a ContentsFragment.MyLifeCycleObserver. kind picks the route. 2 marks the
 * file-chooser form. 0 sends an ActivityResult to the observer's pending activityResultHandler. 1,
 * or any other value, sends a permission result Map to its pending permissionsResultHandler. Each
 * observer handler is called once and then cleared, so the next request has to store a new one.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.annotation.NonNull;

import java.util.Map;

public final class ActivityResultAdapter
        implements androidx.activity.result.ActivityResultCallback,
        ContentsFragment.OnActivityResultHandler
{
    public final int kind;
    public final @NonNull
    Object owner;

    public ActivityResultAdapter(final @NonNull ValueCallback callback) {
        this.kind = 2;
        this.owner = callback;
    }

    public ActivityResultAdapter(final @NonNull ContentsFragment.MyLifeCycleObserver observer, int kind) {
        this.kind = kind;
        this.owner = observer;
    }

    @Override
    public void onActivityResult(androidx.activity.result.ActivityResult activityResult) {
        ValueCallback valueCallback = (ValueCallback) owner;

        // parseResult turns the result code and data Intent into the Uri array that the WebView
        // file chooser expects.
        valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(activityResult.getResultCode(), activityResult.getData()));
    }

    @Override
    public void onActivityResult(final Object object) {
        switch (kind) {
            case 0: {
                final ContentsFragment.MyLifeCycleObserver observer = (ContentsFragment.MyLifeCycleObserver) owner;
                final androidx.activity.result.ActivityResult activityResult = (androidx.activity.result.ActivityResult) object;
                final ContentsFragment.OnActivityResultHandler activityResultHandler = observer.activityResultHandler;

                // With no stored handler, the result is dropped.
                if (null != activityResultHandler) {
                    activityResultHandler.onActivityResult(activityResult);
                    // The handler is cleared only after it returns, so a later result cannot reach
                    // the same handler a second time.
                    observer.activityResultHandler = null;
                }
                break;
            }
            case 1:
            default: {
                final ContentsFragment.MyLifeCycleObserver observer = (ContentsFragment.MyLifeCycleObserver) owner;
                final Map result = (Map) object;
                final ContentsFragment.OnRequestPermissionsResultHandler resultHandler = observer.permissionsResultHandler;

                if (null != resultHandler) {
                    resultHandler.onRequestPermissionsResult(result);
                    observer.permissionsResultHandler = null;
                }
                break;
            }
        }
    }
}
