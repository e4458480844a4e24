package jp.co.gallarix.hybridapp.appbase.plugin;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

/** Provides the minimal interface for plugin objects. */
public interface IPluginBase {
    /**
     * PluginManager calls this after creating and caching the instance, and only while the
     * application is still reachable.
     */
    void onCreate(@NonNull BaseApplication application);

    void onDestroy(@NonNull BaseApplication application);
}
