/*
 * Packs four kinds of UI-thread work into one Runnable. Each constructor sets its own kind and
 * stores target, argument and callback as untyped Objects, and run casts them back according to
 * kind. Kind 0 evaluates a script, 1 requests permissions, 2 starts an activity and answers an API
 * call, and 3 starts an activity for its result. The casts in run hold only because each kind is
 * set by exactly one constructor.
 */
package capture;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.ValueCallback;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.CallbackDispatcher;

/**
 * Work that has to run on the UI thread, posted by the bridge and the APIs. The constructor used
 * picks what it does.
 */
public final class IntentLauncher implements Runnable {
    /**
     * Values 0 to 3, one per constructor; run treats any other value as 3.
     */
    public final int kind;
    /**
     * An ApiBridge for kind 0, a ContentsFragment for kind 1, and an ApiExecutor for kinds 2 and
     * 3.
     */
    public final Object target;
    public final Object argument;
    /**
     * A ValueCallback, a permission handler, a callbackId String, or an ActivityResultCallback,
     * matching kind.
     */
    public final Object callback;

    /** Evaluates the script in the bridge's WebView. */
    public IntentLauncher(ApiBridge bridge, String script, ValueCallback<String> callback) {
        this.kind = 0;
        this.target = bridge;
        this.argument = script;
        this.callback = callback;
    }

    /** Asks the user for the permissions through the fragment. */
    public IntentLauncher(ContentsFragment fragment, String[] permissions,
                          ContentsFragment.OnRequestPermissionsResultHandler handler) {
        this.kind = 1;
        this.target = fragment;
        this.argument = permissions;
        this.callback = handler;
    }

    /**
     * Starts the activity for an API call; the call answers success, or error 1000 when no
     * activity handles the intent.
     */
    public IntentLauncher(ApiExecutor executor, Intent intent, String callbackId) {
        this.kind = 2;
        this.target = executor;
        this.argument = intent;
        this.callback = callbackId;
    }

    /**
     * Starts the activity for its result through the contents fragment; the result, or the
     * failure to start it, goes to the callback.
     */
    public IntentLauncher(ApiExecutor executor, Intent intent, ApiExecutor.ActivityResultCallback callback) {
        this.kind = 3;
        this.target = executor;
        this.argument = intent;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        switch (kind) {
            case 0:
                ((ApiBridge) target).webView.evaluateJavascript((String) argument, (ValueCallback<String>) callback);
                break;
            case 1:
                ContentsFragment.startPermissionRequest((ContentsFragment) target, (String[]) argument,
                        (ContentsFragment.OnRequestPermissionsResultHandler) callback);
                break;
            case 2: {
                ApiExecutor executor = (ApiExecutor) target;
                // The executor reaches its bridge through bridgeRef. If the bridge is gone, or
                // tryStartActivity returns false, the call fails with 1000.
                ApiBridge bridge = executor.bridgeRef.get();
                if (bridge != null && bridge.tryStartActivity((Intent) argument)) {
                    executor.fireEvent((String) callback);
                } else {
                    executor.fail((String) callback, new ApiError(1000, null));
                }
                break;
            }
            // Kind 3 shares its branch with default.
            case 3:
            default: {
                ApiExecutor.ActivityResultCallback resultCallback = (ApiExecutor.ActivityResultCallback) callback;
                ApiBridge bridge = ((ApiExecutor) target).bridgeRef.get();
                if (bridge == null) {
                    // With no bridge there is nothing to launch from, so onFailure gets code 0 and
                    // no exception.
                    resultCallback.onFailure(0, null);
                    break;
                }
                try {
                    // CallbackDispatcher wraps the callback so that the activity result reaches
                    // it.
                    bridge.contentsFragment.launchActivityForResult((Intent) argument, new CallbackDispatcher(resultCallback));
                } catch (ActivityNotFoundException e) {
                    // The ActivityNotFoundException is passed along as the cause.
                    resultCallback.onFailure(0, e);
                }
                break;
            }
        }
    }
}
