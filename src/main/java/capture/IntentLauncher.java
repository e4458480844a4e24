package capture;

import android.webkit.ValueCallback;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * Work that has to run on the UI thread, posted by the bridge and the APIs. The constructor used
 * picks what it does.
 */
public final class IntentLauncher implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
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

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        switch (kind) {
            case 0:
                ((ApiBridge) target).webView.evaluateJavascript((String) argument, (ValueCallback<String>) callback);
                break;
            case 1:
            default:
                ContentsFragment.startPermissionRequest((ContentsFragment) target, (String[]) argument,
                        (ContentsFragment.OnRequestPermissionsResultHandler) callback);
                break;
        }
    }
}
