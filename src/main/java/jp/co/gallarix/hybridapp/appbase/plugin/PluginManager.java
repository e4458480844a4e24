/*
 * Keeps one lazily created instance per plugin name. getPlugin first checks the shared plugins
 * map. Otherwise it builds the class registered under that name in the static classSpecs map
 * through its public no-argument constructor, stores it, and calls onCreate with the application
 * held by applicationRef.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public class PluginManager {
    public static final class InstanceHolder {
        public static final PluginManager instance = new PluginManager();
    }

    public static @NonNull PluginManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Name-to-spec registrations that getPlugin consults; a name missing here can never produce a
     * plugin.
     */
    public static final Map<String, PluginClassSpec> classSpecs = new HashMap<>();

    /**
     * The map is synchronized for single calls, and getPlugin also locks it explicitly so its
     * check and put happen as one step.
     */
    public final Map<String, IPluginBase> plugins = Collections.synchronizedMap(new ArrayMap<>());
    /**
     * getPlugin calls get() on this when it creates a plugin, so it must be assigned before the
     * first plugin is created.
     */
    public WeakReference<BaseApplication> applicationRef;

    private PluginManager() {
    }

    /** Creates an instance of a plugin that implements the specified class. */
    public static IPluginBase instantiatePlugin(@NonNull Class<? extends IPluginBase> pluginClass) {
        try {
            // Every reflection failure, including an exception thrown by the constructor itself,
            // yields null instead of propagating.
            return pluginClass.getConstructor().newInstance();
        } catch (NoSuchMethodException | SecurityException |
                IllegalAccessException | InstantiationException | InvocationTargetException e) {
            return null;
        }
    }

    /** Returns a plugin instance. */
    @Nullable
    public IPluginBase getPlugin(@NonNull String name) {
        IPluginBase plugin = plugins.get(name);
        if (plugin != null) {
            return plugin;
        }

        final PluginClassSpec spec = classSpecs.get(name);
        if (spec == null) {
            return null;
        }

        // Initialize plugin instance.
        plugin = instantiatePlugin(spec.pluginClass);
        if (plugin == null) {
            return null;
        }

        // Put new instance into plugin map and call onCreate() method.
        synchronized (plugins) {
            // Another thread may have put its instance meanwhile; that one is kept.
            final IPluginBase existing = plugins.get(name);
            if (existing != null) {
                return existing;
            }
            // When two threads race, the losing thread's fresh instance is dropped without
            // onCreate being called.
            plugins.put(name, plugin);
        }
        // onCreate runs outside the lock after the plugin is already in the map. If the
        // application has been collected, the plugin stays stored without onCreate.
        final BaseApplication application = applicationRef.get();
        if (application != null) {
            plugin.onCreate(application);
        }

        return plugin;
    }
}
