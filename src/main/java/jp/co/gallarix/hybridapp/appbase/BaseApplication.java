/*
 * Sets up the shared runtime of a hybrid app when the process starts and takes it down in
 * onTerminate. A static block loads a native library and fills ApiManager.classSpecs with the
 * built-in API specs; onCreate then configures the ContentsManager singleton, creates eagerly
 * loaded plugins through PluginManager and runs each API spec's create hook. The class also
 * receives activity lifecycle callbacks and counts started activities, so registered listeners
 * hear when the app as a whole enters the foreground or background. onTerminate stops the content
 * server, destroys and clears plugins, runs the terminate hooks and clears the ApiManager
 * application reference.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.gallarix.hybridapp.LocalContentsServer;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.console.Console;
import jp.co.gallarix.hybridapp.appbase.api.contents.Contents;
import jp.co.gallarix.hybridapp.appbase.api.device.Device;
import jp.co.gallarix.hybridapp.appbase.api.event.Event;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;
import jp.co.gallarix.hybridapp.appbase.api.globalization.Globalization;
import jp.co.gallarix.hybridapp.appbase.api.launcher.Launcher;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotification;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.api.platform.Platform;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

import callbacks.ApiLifecycleHooks;

public abstract class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public enum AppState { LAUNCHING, FOREGROUND_FIRST_TIME, FOREGROUND, BACKGROUND }

    // Registers the built-in API classes by name.
    static {
        // Runs before any spec is registered; if the library cannot be loaded, loadLibrary throws
        // UnsatisfiedLinkError and class initialization fails, so no spec is registered.
        System.loadLibrary("native_jni");

        // Registration runs in the static initializer, so the names are already in classSpecs
        // when onCreate walks them. Keys are spec names, and a repeated name replaces the earlier
        // spec.
        Map<String, ApiClassSpec> specs = ApiManager.classSpecs;
        // The builder and spec variables are reused by every block below; each block builds its
        // own spec before the next overwrites them.
        ApiClassSpec.Builder b;
        ApiClassSpec spec;

        {
            b = new ApiClassSpec.Builder("application",
                    jp.co.gallarix.hybridapp.appbase.api.application.Application.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("console", Console.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("contents", Contents.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("device", Device.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("event", Event.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("filesystem", FileSystem.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("globalization", Globalization.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("launcher", Launcher.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("localnotification", LocalNotification.class);
            // Only an onCreate hook is set here; specs whose hooks stay null are skipped by the
            // null checks in onCreate and onTerminate.
            b.onCreate = ApiLifecycleHooks.LOCAL_NOTIFICATION_ON_CREATE;
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("localstorage", LocalStorage.class);
            b.onCreate = ApiLifecycleHooks.LOCAL_STORAGE_ON_CREATE;
            // This is the only spec given a terminate hook, so onTerminate runs exactly one
            // terminate hook.
            b.onTerminate = ApiLifecycleHooks.LOCAL_STORAGE_ON_TERMINATE;
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("notification", Notification.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("platform", Platform.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("preferences",
                    jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("utilities",
                    jp.co.gallarix.hybridapp.appbase.api.utilities.Utilities.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

        {
            b = new ApiClassSpec.Builder("webview", WebView.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }
    }

    /**
     * Tracks started minus stopped activities. Example: A starts (1, foreground event), B starts
     * (2), A stops (1), B stops (0, background event); when one activity starts before the
     * previous one stops, the count never reaches zero and no background event fires.
     */
    public final AtomicInteger startedActivityCount = new AtomicInteger();
    /**
     * Every access in this class synchronizes on the list itself, because listeners are added and
     * removed in onCreate and onTerminate while the callbacks iterate it.
     */
    public final ArrayList<ApplicationLifecycleListener> lifecycleListeners = new ArrayList<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // incrementAndGet is atomic, so only the call that moves the count from 0 to 1 notifies
        // listeners.
        if (1 == startedActivityCount.incrementAndGet()) {
            synchronized (lifecycleListeners) {
                for (ApplicationLifecycleListener listener: lifecycleListeners) {
                    listener.onEnterForeground();
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only the stop that brings the count back to 0 notifies, matching the single foreground
        // notification.
        if (0 == startedActivityCount.decrementAndGet()) {
            synchronized (lifecycleListeners) {
                for (ApplicationLifecycleListener listener: lifecycleListeners) {
                    listener.onEnterBackground();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Without this registration the callbacks above never run, the count stays at zero and no
        // listener is notified.
        registerActivityLifecycleCallbacks(this);

        ContentsManager cm = ContentsManager.InstanceHolder.INSTANCE;
        {
            synchronized (lifecycleListeners) {
                // Adding the manager as a listener lets it receive the foreground and background
                // events from the started-activity count.
                lifecycleListeners.add(cm);
            }
            // A fixed digest for the bundled contents, kept alongside the saved current digest
            // read below.
            cm.bundledContentsDigest = "2bd5b3ce362ce61186c2cd8cf9d935f69b22144909eaa2b7beae2c9f65119f61";
            SharedPreferences preferences = getSharedPreferences("contents_manager", Context.MODE_PRIVATE);
            // When nothing has been saved, the manager gets a null digest and a version of -1.
            cm.currentDigest = preferences.getString("current_contents_digest", null);
            cm.currentVersion = preferences.getInt("current_contents_version", -1);
            // Reads only the status bar color attribute from the app theme style to use as the
            // default background.
            TypedArray array = getTheme().obtainStyledAttributes(jp.dalsafen.app.dalsafen.R.style.AppTheme,
                    new int[]{android.R.attr.statusBarColor});
            // Falls back to 0 when the attribute has no value; recycle then releases the typed
            // array, so it must not be read afterwards.
            cm.defaultBackgroundColor = array.getColor(0, 0);
            array.recycle();
        }

        PluginManager pm = PluginManager.getInstance();
        // A weak reference, so the plugin manager does not keep the Application alive; onTerminate
        // sets it back to null.
        pm.applicationRef = new WeakReference<>(this);
        synchronized (pm.plugins) {
            // Instantiate plugins that are not loaded lazily
            for (Map.Entry<String, PluginClassSpec> entry: PluginManager.classSpecs.entrySet()) {
                PluginClassSpec spec = entry.getValue();
                // Lazy plugins and specs without a class are skipped here, and a null result from
                // instantiatePlugin leaves the name unregistered.
                if (!spec.loadEagerly || spec.pluginClass == null) {
                    continue;
                }
                IPluginBase plugin = PluginManager.instantiatePlugin(spec.pluginClass);
                if (plugin != null) {
                    pm.plugins.put(entry.getKey(), plugin);
                }
            }
            // Runs after the loop above, so every eagerly loaded plugin exists before any plugin's
            // onCreate is called, and every plugin already in the map gets onCreate.
            for (IPluginBase plugin: pm.plugins.values()) {
                plugin.onCreate(this);
            }
        }

        ApiManager am = ApiManager.getInstance();
        // API create hooks run only while ApiManager.application is null, so they run once until
        // onTerminate clears it.
        if (am.application == null) {
            am.application = new WeakReference<>(this);
            // Hooks run in the map's iteration order; the localnotification and localstorage specs
            // have create hooks.
            for (ApiClassSpec spec: ApiManager.classSpecs.values()) {
                ApiClassSpec.OnApplicationCreate onCreate = spec.onCreate;
                if (onCreate != null) {
                    onCreate.onCreate(this);
                }
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Stops the foreground and background counting for the rest of teardown.
        unregisterActivityLifecycleCallbacks(this);

        ContentsManager cm = ContentsManager.InstanceHolder.INSTANCE;
        LocalContentsServer server = cm.server;
        // Only a running server is stopped; clearing the reference and setting the port to 0 mark
        // that no server is listening.
        if (server != null) {
            server.stopListening();
            cm.server = null;
            cm.serverPort = 0;
        }
        synchronized (lifecycleListeners) {
            // Removed under the same lock that onActivityStarted and onActivityStopped hold while
            // iterating.
            lifecycleListeners.remove(cm);
        }

        PluginManager pm = PluginManager.getInstance();
        synchronized (pm.plugins) {
            // Each plugin gets onDestroy while still in the map, and the map is cleared under the
            // same lock so no lookup sees a destroyed plugin.
            for (IPluginBase plugin: pm.plugins.values()) {
                plugin.onDestroy(this);
            }
            pm.plugins.clear();
        }
        pm.applicationRef = null;

        ApiManager am = ApiManager.getInstance();
        // Terminate hooks run whether or not onCreate set the application reference; clearing it
        // afterwards lets a later onCreate run the create hooks again.
        for (ApiClassSpec spec: ApiManager.classSpecs.values()) {
            ApiClassSpec.OnApplicationTerminate onTerminate = spec.onTerminate;
            if (onTerminate != null) {
                onTerminate.onTerminate(this);
            }
        }
        am.application = null;
    }
}
