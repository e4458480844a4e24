/*
 * Subclass of ContentsWebChromeClient for API 23 and above that adds nothing; it only passes the
 * context and the bridge to the parent.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * The chrome client the contents fragment installs (API 23 and above).
 */
class ContentsWebChromeClient23 extends ContentsWebChromeClient {
    public ContentsWebChromeClient23(@NonNull Context context, @NonNull ApiBridge bridge) {
        super(context, bridge);
    }
}
