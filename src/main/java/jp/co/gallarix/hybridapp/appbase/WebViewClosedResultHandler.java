/*
 * Turns the end of the internal web view activity into one call to the bridge's onWebViewClosed,
 * passing the returned URI or null.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * kind is fixed when the handler is made; client gives access to the bridge when the result
 * arrives.
 */
public final class WebViewClosedResultHandler implements ContentsFragment.OnActivityResultHandler {
    public final int kind;
    public final ContentsWebViewClient client;

    public WebViewClosedResultHandler(final ContentsWebViewClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void onActivityResult(androidx.activity.result.ActivityResult activityResult) {
        // Kind 0 passes the returned URI only for an OK result whose intent carries data, and null
        // otherwise. Every other kind always passes null.
        switch (kind) {
            case 0: {
                final ContentsWebViewClient client = this.client;
                String uri = null;

                // For example, a cancelled activity passes null even if it returned an intent with
                // data.
                if (Activity.RESULT_OK == activityResult.getResultCode()) {
                    Intent intent = activityResult.getData();

                    if (null != intent) {
                        Uri u = intent.getData();

                        if (null != u) {
                            uri = u.toString();
                        }
                    }
                }

                // Every branch calls onWebViewClosed exactly once per result.
                client.apiBridge.onWebViewClosed(uri);
                break;
            }
            case 1:
            default: {
                client.apiBridge.onWebViewClosed(null);
                break;
            }
        }
    }
}
