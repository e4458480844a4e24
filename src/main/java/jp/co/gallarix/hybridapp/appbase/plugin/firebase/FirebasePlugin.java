/*
 * Implements the plugin lifecycle with empty onCreate and onDestroy bodies and declares two
 * listener interfaces without members. Creating or destroying it through PluginManager therefore
 * has no effect.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Plugin for incorporating Firebase SDKs.
 */
public class FirebasePlugin implements IPluginBase {
    public interface OnGetInstanceIdListener {
    }

    public interface OnInstanceIdDeletedListener {
    }

    //region IPluginBase Implementation
    @Override
    public void onCreate(@NonNull BaseApplication application) {
    }

    @Override
    public void onDestroy(@NonNull BaseApplication application) {
    }
    //endregion
}
