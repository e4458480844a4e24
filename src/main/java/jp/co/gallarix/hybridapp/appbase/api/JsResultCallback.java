/*
 * Adapts a WebView script result to an ApiBridge.CallbackResult, parsing the returned string with
 * JSONUtilities.parseValue before passing it on.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

public final class JsResultCallback implements ValueCallback {

    public final ApiBridge.CallbackResult callback;

    public JsResultCallback(ApiBridge.CallbackResult callback) {
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onReceiveValue(Object value) {
        // The value must be a String, or the cast throws before the callback runs.
        callback.onResult(JSONUtilities.parseValue((String) value));
    }
}
