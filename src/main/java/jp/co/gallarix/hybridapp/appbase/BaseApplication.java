package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.app.Application;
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
// NOT JOINED YET (contents): import jp.co.gallarix.hybridapp.appbase.api.contents.Contents;
// NOT JOINED YET (device): import jp.co.gallarix.hybridapp.appbase.api.device.Device;
import jp.co.gallarix.hybridapp.appbase.api.event.Event;
// NOT JOINED YET (filesystem): import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;
// NOT JOINED YET (globalization): import jp.co.gallarix.hybridapp.appbase.api.globalization.Globalization;
// NOT JOINED YET (launcher): import jp.co.gallarix.hybridapp.appbase.api.launcher.Launcher;
// NOT JOINED YET (localnotification): import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotification;
// NOT JOINED YET (localstorage): import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.api.platform.Platform;
// NOT JOINED YET (webview): import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

// NOT JOINED YET (localstorage): import callbacks.ApiLifecycleHooks;

public abstract class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public enum AppState { LAUNCHING, FOREGROUND_FIRST_TIME, FOREGROUND, BACKGROUND }

    // Registers the built-in API classes by name.
    static {
        // Loaded once, when the class is first initialized and before any API is registered. A
        // load failure fails class initialization.
        System.loadLibrary("native_jni");

        // Registration runs in the static initializer, so the names are already in classSpecs
        // when onCreate walks them. Keys are spec names, and a repeated name replaces the earlier
        // spec.
        Map<String, ApiClassSpec> specs = ApiManager.classSpecs;
        ApiClassSpec.Builder b;
        ApiClassSpec spec;

// NOT JOINED YET (application):         {
// NOT JOINED YET (application):             b = new ApiClassSpec.Builder("application",
// NOT JOINED YET (application):                     jp.co.gallarix.hybridapp.appbase.api.application.Application.class);
// NOT JOINED YET (application):             spec = b.build();
// NOT JOINED YET (application):             specs.put(spec.name, spec);
// NOT JOINED YET (application):         }
// NOT JOINED YET (application): 
        {
            b = new ApiClassSpec.Builder("console", Console.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

// NOT JOINED YET (contents):         {
// NOT JOINED YET (contents):             b = new ApiClassSpec.Builder("contents", Contents.class);
// NOT JOINED YET (contents):             spec = b.build();
// NOT JOINED YET (contents):             specs.put(spec.name, spec);
// NOT JOINED YET (contents):         }
// NOT JOINED YET (contents): 
// NOT JOINED YET (device):         {
// NOT JOINED YET (device):             b = new ApiClassSpec.Builder("device", Device.class);
// NOT JOINED YET (device):             spec = b.build();
// NOT JOINED YET (device):             specs.put(spec.name, spec);
// NOT JOINED YET (device):         }
// NOT JOINED YET (device): 
        {
            b = new ApiClassSpec.Builder("event", Event.class);
            spec = b.build();
            specs.put(spec.name, spec);
        }

// NOT JOINED YET (filesystem):         {
// NOT JOINED YET (filesystem):             b = new ApiClassSpec.Builder("filesystem", FileSystem.class);
// NOT JOINED YET (filesystem):             spec = b.build();
// NOT JOINED YET (filesystem):             specs.put(spec.name, spec);
// NOT JOINED YET (filesystem):         }
// NOT JOINED YET (filesystem): 
// NOT JOINED YET (globalization):         {
// NOT JOINED YET (globalization):             b = new ApiClassSpec.Builder("globalization", Globalization.class);
// NOT JOINED YET (globalization):             spec = b.build();
// NOT JOINED YET (globalization):             specs.put(spec.name, spec);
// NOT JOINED YET (globalization):         }
// NOT JOINED YET (globalization): 
// NOT JOINED YET (launcher):         {
// NOT JOINED YET (launcher):             b = new ApiClassSpec.Builder("launcher", Launcher.class);
// NOT JOINED YET (launcher):             spec = b.build();
// NOT JOINED YET (launcher):             specs.put(spec.name, spec);
// NOT JOINED YET (launcher):         }
// NOT JOINED YET (launcher): 
// NOT JOINED YET (localnotification):         {
// NOT JOINED YET (localnotification):             b = new ApiClassSpec.Builder("localnotification", LocalNotification.class);
// NOT JOINED YET (localnotification):             // Only localnotification and localstorage carry hooks. onCreate and onTerminate below
// NOT JOINED YET (localnotification):             // invoke them.
// NOT JOINED YET (localnotification):             b.onCreate = ApiLifecycleHooks.LOCAL_NOTIFICATION_ON_CREATE;
// NOT JOINED YET (localnotification):             spec = b.build();
// NOT JOINED YET (localnotification):             specs.put(spec.name, spec);
// NOT JOINED YET (localnotification):         }
// NOT JOINED YET (localnotification): 
// NOT JOINED YET (localstorage):         {
// NOT JOINED YET (localstorage):             b = new ApiClassSpec.Builder("localstorage", LocalStorage.class);
// NOT JOINED YET (localstorage):             b.onCreate = ApiLifecycleHooks.LOCAL_STORAGE_ON_CREATE;
// NOT JOINED YET (localstorage):             b.onTerminate = ApiLifecycleHooks.LOCAL_STORAGE_ON_TERMINATE;
// NOT JOINED YET (localstorage):             spec = b.build();
// NOT JOINED YET (localstorage):             specs.put(spec.name, spec);
// NOT JOINED YET (localstorage):         }
// NOT JOINED YET (localstorage): 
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

// NOT JOINED YET (preferences):         {
// NOT JOINED YET (preferences):             b = new ApiClassSpec.Builder("preferences",
// NOT JOINED YET (preferences):                     jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences.class);
// NOT JOINED YET (preferences):             spec = b.build();
// NOT JOINED YET (preferences):             specs.put(spec.name, spec);
// NOT JOINED YET (preferences):         }
// NOT JOINED YET (preferences): 
// NOT JOINED YET (utilities):         {
// NOT JOINED YET (utilities):             b = new ApiClassSpec.Builder("utilities",
// NOT JOINED YET (utilities):                     jp.co.gallarix.hybridapp.appbase.api.utilities.Utilities.class);
// NOT JOINED YET (utilities):             spec = b.build();
// NOT JOINED YET (utilities):             specs.put(spec.name, spec);
// NOT JOINED YET (utilities):         }
// NOT JOINED YET (utilities): 
// NOT JOINED YET (webview):         {
// NOT JOINED YET (webview):             b = new ApiClassSpec.Builder("webview", WebView.class);
// NOT JOINED YET (webview):             spec = b.build();
// NOT JOINED YET (webview):             specs.put(spec.name, spec);
// NOT JOINED YET (webview):         }
    }

    public final AtomicInteger startedActivityCount = new AtomicInteger();
    public final ArrayList<ApplicationLifecycleListener> lifecycleListeners = new ArrayList<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the step from 0 to 1 started activities fires onEnterForeground, so switching
        // between this app's activities does not notify listeners. For example, A starts (count 1,
        // fires), B starts (2, silent), then A stops (1, silent).
        if (1 == startedActivityCount.incrementAndGet()) {
            // Iteration holds the same lock that onCreate and onTerminate use to add and remove
            // listeners. A listener that changes the list from inside its callback would throw
            // ConcurrentModificationException.
            synchronized (lifecycleListeners) {
                for (ApplicationLifecycleListener listener: lifecycleListeners) {
                    listener.onEnterForeground();
                }
            }
        }
        else {
            startedActivityCount.get();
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
        // Only the step down to 0 fires onEnterBackground. Each start must be matched by one stop,
        // or the count never returns to zero.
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

        // Registered before any activity can start, so the counter sees every start and stop.
        registerActivityLifecycleCallbacks(this);

        ContentsManager cm = ContentsManager.InstanceHolder.INSTANCE;
        {
            synchronized (lifecycleListeners) {
                // Added so ContentsManager receives foreground and background transitions.
                lifecycleListeners.add(cm);
            }
            cm.contentsRootName = "8b92a543273435b11bb373c51e1c4f644f5be899e16a79822824f048bcc7efac";
            SharedPreferences preferences = getSharedPreferences("contents_manager", 0);
            // Null and -1 mean no contents digest or version has been stored yet.
            cm.currentDigest = preferences.getString("current_contents_digest", null);
            cm.currentVersion = preferences.getInt("current_contents_version", -1);
            // Status bar colour comes from the AppTheme style and is 0 when the attribute is
            // absent. The array must be recycled after reading.
            TypedArray array = getTheme().obtainStyledAttributes(jp.dalsafen.app.dalsafen.R.style.AppTheme,
                    new int[]{android.R.attr.statusBarColor});
            cm.defaultRuleMode = array.getColor(0, 0);
            array.recycle();
        }

        PluginManager pm = PluginManager.getInstance();
        pm.applicationRef = new WeakReference<>(this);
        // Instantiation and onApplicationCreate both happen under the plugins lock, so other code
        // locking it never sees a half-filled set.
        synchronized (pm.plugins) {
            // Instantiate plugins that are not loaded lazily
            for (Map.Entry<String, PluginClassSpec> entry: PluginManager.classSpecs.entrySet()) {
                PluginClassSpec value = entry.getValue();
                // Lazy plugins and specs without a class are skipped here, and a null result from
                // instantiatePlugin leaves the name unregistered.
                if (!value.loadEagerly || value.pluginClass == null) {
                    continue;
                }
                IPluginBase plugin = PluginManager.instantiatePlugin(value.pluginClass);
                if (plugin != null) {
                    pm.plugins.put(entry.getKey(), plugin);
                }
            }
            // Every plugin in the map is notified, including any placed there before this loop.
            for (IPluginBase plugin: pm.plugins.values()) {
                plugin.onCreate(this);
            }
        }

        ApiManager am = ApiManager.getInstance();
        // API create hooks run only while ApiManager.application is null, so they run once until
        // onTerminate clears it.
        if (am.application == null) {
            am.application = new WeakReference<>(this);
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
        // Android calls onTerminate only in emulated processes, so this cleanup does not run on
        // production devices.
        super.onTerminate();

        unregisterActivityLifecycleCallbacks(this);

        ContentsManager cm = ContentsManager.InstanceHolder.INSTANCE;
        LocalContentsServer server = cm.server;
        if (server != null) {
            server.stopListening();
            cm.server = null;
            // Port 0 marks that no local server is running.
            cm.serverPort = 0;
        }
        synchronized (lifecycleListeners) {
            lifecycleListeners.remove(cm);
        }

        PluginManager pm = PluginManager.getInstance();
        synchronized (pm.plugins) {
            for (IPluginBase plugin: pm.plugins.values()) {
                plugin.onDestroy(this);
            }
            // Plugins are notified before the map is emptied.
            pm.plugins.clear();
        }
        pm.applicationRef = null;

        ApiManager am = ApiManager.getInstance();
        for (ApiClassSpec spec: ApiManager.classSpecs.values()) {
            ApiClassSpec.OnApplicationTerminate onTerminate = spec.onTerminate;
            if (onTerminate != null) {
                onTerminate.onTerminate(this);
            }
        }
        // Clearing this lets a later onCreate run the API create hooks again.
        am.application = null;
    }
}
