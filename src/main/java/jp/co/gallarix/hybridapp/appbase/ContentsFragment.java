/*
 * Hosts a WebView in a fragment, exposes an ApiBridge to page JavaScript under the name "Bridge",
 * and lays a RelativeLayout over the WebView for embedded views. onCreate registers with the
 * application's lifecycle listeners and ContentsManager and picks the start URL from arguments or
 * saved state. onCreateView builds the views, and onViewCreated creates the bridge and the
 * clients. onStart registers the battery receiver and the LiveData observers and loads the URL if
 * nothing is loaded yet; onStop undoes this. Battery, foreground/background and orientation
 * changes reach the page through apiBridge. Activity results and permission requests go through
 * MyLifeCycleObserver, which stores a handler before each launch.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * コンテンツを表示するフラグメント。
 * Activityに埋め込んで使う。
 */
public class ContentsFragment extends Fragment implements ApplicationLifecycleListener, ContentsManagerListener {
    /**
     * Registers the two result launchers with the activity's registry when the fragment dispatches
     * ON_CREATE and unregisters them on ON_DESTROY. Each handler field holds one callback at a
     * time, so a new launch replaces the handler of a request that is still outstanding.
     */
    public static class MyLifeCycleObserver implements DefaultLifecycleObserver {

        /**
         * Both keys come from the class's simple name, so every fragment instance registers under
         * the same two keys.
         */
        public static final String ACTIVITY_RESULT_KEY = MyLifeCycleObserver.class.getSimpleName() + ".startActivityForResult";
        public static final String PERMISSIONS_KEY = MyLifeCycleObserver.class.getSimpleName() + ".requestPermissions";
        public final ActivityResultRegistry activityResultRegistry;
        public ActivityResultLauncher<Intent> activityResultLauncher;
        public ActivityResultLauncher<String[]> permissionsLauncher;

        // activity result callback
        public OnActivityResultHandler activityResultHandler;

        // permissions result callback
        public OnRequestPermissionsResultHandler permissionsResultHandler;

        public MyLifeCycleObserver(ActivityResultRegistry registry) {
            activityResultRegistry = registry;
        }

        /**
         * Runs after the fragment's own onCreate has added this observer, so both launchers stay
         * null until the fragment reaches CREATED.
         */
        @Override
        public void onCreate(LifecycleOwner owner) {
            // ActivityResultLauncher を登録する
            activityResultLauncher = activityResultRegistry.register(
                    ACTIVITY_RESULT_KEY, owner,
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultAdapter(this, 0));
            // Both registrations pass this observer to ActivityResultAdapter, with 0 for the
            // activity-result launcher and 1 for the permissions launcher.
            permissionsLauncher = activityResultRegistry.register(
                    PERMISSIONS_KEY, owner,
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    new ActivityResultAdapter(this, 1));
        }

        @Override
        public void onDestroy(LifecycleOwner owner) {
            // Unregistering here ties each launcher's lifetime to this fragment's lifecycle.
            activityResultLauncher.unregister();
            permissionsLauncher.unregister();
        }
    }

    public interface OnActivityResultHandler {
        void onActivityResult(ActivityResult result);
    }

    public interface OnRequestPermissionsResultHandler {
        void onRequestPermissionsResult(Map<String, Boolean> result);
    }

    // 要求パーミッション
    public static void startPermissionRequest(ContentsFragment fragment, String[] permissions, OnRequestPermissionsResultHandler handler) {
        // The handler must be stored before launch so the result callback can find it. When the
        // observer is null the request is dropped with no callback. Call this only after the
        // fragment has been created, because permissionsLauncher is assigned in the observer's
        // onCreate.
        MyLifeCycleObserver obs = fragment.lifeCycleObserver;
        if (obs != null) {
            obs.permissionsResultHandler = handler;
            obs.permissionsLauncher.launch(permissions, null);
        }
    }

    public MyLifeCycleObserver lifeCycleObserver;

    public ContentsWebChromeClient webChromeClient;

    /**  WebView  */
    public WebView webView = null;

    /**  WebViewの初期UA  */
    public String defaultUserAgent = null;

    /**  API ブリッジ. */
    public ApiBridge apiBridge;

    /**
     * 起動直後に読み込むURL. null なら Contents Manager にデフォルトのものを使う.
     */
    public String initialUrl;

    /** 組み込みビュー表示レイヤー */
    public RelativeLayout contentsLayout;

    /**
     * バッテリー情報の受信
     */
    public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver stays registered between onStart and onStop, which can start before
            // onViewCreated has created the bridge, so early broadcasts are ignored.
            if (apiBridge == null) {
                // 未初期化なら何もしない
                return;
            }

            final String action = intent.getAction();
            // Only ACTION_BATTERY_CHANGED reaches the page; the other actions in the onStart
            // filter are received and dropped.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                //バッテリー状態が変化したときの処理
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // A missing scale defaults to 100, so a missing scale leaves the level unchanged
                // as a percentage.
                final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                // AC, USB or wireless power counts as charging; a plugged value of 0 (on battery)
                // or any other value gives false.
                final boolean isCharging = (BatteryManager.BATTERY_PLUGGED_AC == plugged) ||
                        (BatteryManager.BATTERY_PLUGGED_USB == plugged) ||
                        (BatteryManager.BATTERY_PLUGGED_WIRELESS == plugged);

                HashMap<String, Object> params = new HashMap<>();
                // Integer percentage: level 45 with scale 200 gives 45*100/200 = 22. A scale of 0
                // or less sends the raw level unchanged.
                params.put("level", (scale > 0) ? (level * 100 / scale) : level);
                params.put("plugged", isCharging);
                apiBridge.dispatchEvent("battery", params);
            } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                //バッテリーLow状態は通知しない
            } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
                //バッテリーOK状態は通知しない
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                //電源接続は通知しない
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                //電源切断は通知しない
            } else if (Intent.ACTION_POWER_USAGE_SUMMARY.equals(action)) {
                //バッテリー消費量は通知しない
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ライフサイクルイベント監視
        lifeCycleObserver = new MyLifeCycleObserver(requireActivity().getActivityResultRegistry());
        // From here the observer follows the fragment's lifecycle, and its onCreate registers the
        // launchers.
        getLifecycle().addObserver(lifeCycleObserver);

        // 前面／背面遷移通知
        BaseApplication app = getBaseApplication();
        if (app != null) {
            // The lock is the list itself, the same lock onDestroy takes to remove this fragment.
            synchronized (app.lifecycleListeners) {
                app.lifecycleListeners.add(this);
            }
        }
        ContentsManager mgr = ContentsManager.InstanceHolder.INSTANCE;
        synchronized (mgr.listeners) {
            // The manager holds only a weak reference, so its list does not keep this fragment
            // alive; onDestroy still removes the entry explicitly.
            mgr.listeners.add(new WeakReference<>(this));
        }

        // パラメータ
        Bundle args = getArguments();
        if (args != null) {
            initialUrl = args.getString("BUNDLE_KEY_LOAD_URL");
            args.getString("BUNDLE_KEY_WEBVIEW_CLOSED_URL");
        }

        // 復元されたURLがあればそれを使う. (URLがなければデフォルトURLを使う = 初回起動)
        if (savedInstanceState != null) {
            // A saved URL overrides the argument URL. It may be only a path (see
            // onSaveInstanceState), which loadInitialUrl later resolves against the server URL.
            String url = savedInstanceState.getString("webview_url");
            if (url != null) {
                initialUrl = url;
            }
        }
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // レイアウト + WebView
        Context context = getContext();
        FrameLayout layout = null;
        // Without a context this returns null and webView stays null, so the later steps that
        // check webView do nothing.
        if (context != null) {
            layout = new FrameLayout(context);

            // WebView
            webView = new WebView(context);
            // 初期のUAを保存しておく
            WebSettings settings = webView.getSettings();
            // The untouched UA is captured before any override, so each later call to
            // loadInitialUrl builds from it rather than from a string it already modified.
            defaultUserAgent = settings.getUserAgentString();

            webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            layout.addView(webView);

            // コンテンツ用、オーバーレイ
            contentsLayout = new RelativeLayout(context);
            contentsLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Added after the WebView, so the overlay is drawn on top of it.
            layout.addView(contentsLayout);
        }
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (webView != null) {
            Context context = getContext();
            if (context != null) {
                // The bridge exists only from here on. Until then apiBridge is null, and the
                // event, pause and resume paths skip it.
                apiBridge = new ApiBridge(this, webView);
                webView.addJavascriptInterface(apiBridge, "Bridge");

                webChromeClient = new ContentsWebChromeClient23(context, apiBridge);

                ContentsWebViewClient23 wvc;
                // Picks the most specific client subclass for the running SDK level. All of them
                // are used through the ContentsWebViewClient23 type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    wvc = new ContentsWebViewClient27(context, apiBridge);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    wvc = new ContentsWebViewClient26(context, apiBridge);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    wvc = new ContentsWebViewClient24(context, apiBridge);
                } else {
                    wvc = new ContentsWebViewClient23(context, apiBridge);
                }
                webView.setWebViewClient(wvc);
                webView.setWebChromeClient(webChromeClient);

                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setDatabaseEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                settings.setGeolocationEnabled(true);
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering from both notifiers first keeps later foreground, background or
        // port-change callbacks from reaching a fragment whose WebView is about to be destroyed.
        BaseApplication app = getBaseApplication();
        if (app != null) {
            synchronized (app.lifecycleListeners) {
                app.lifecycleListeners.remove(this);
            }
        }
        ContentsManager mgr = ContentsManager.InstanceHolder.INSTANCE;
        synchronized (mgr.listeners) {
            Iterator<WeakReference<ContentsManagerListener>> iterator = mgr.listeners.iterator();
            while (iterator.hasNext()) {
                // Removes only the entries that point at this fragment; entries whose referent has
                // already been cleared stay in the list.
                if (iterator.next().get() == this) {
                    iterator.remove();
                }
            }
        }

        // ApiBridgeの持つpendingList(result待ち)と関数一覧をクリア
        if (apiBridge != null) {
            // Drops calls waiting for a result and the per-session function names, the same
            // cleanup onLowMemory does.
            apiBridge.clearPending();
            synchronized (apiBridge.functionNamesBySession) {
                apiBridge.functionNamesBySession.clear();
            }
        }

        if (webView != null) {
            // The clients and the JavaScript interface are detached before destroy, and webView is
            // set to null so every later guard treats the view as gone.
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeJavascriptInterface("Bridge");
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and tells the bridge, matching the calls in onResume.
        if (webView != null) {
            webView.onPause();
        }
        if (apiBridge != null) {
            apiBridge.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        if (apiBridge != null) {
            apiBridge.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // WebView URL
        if (webView != null) {
            String url = webView.getUrl();
            if (url != null) {
                // (サーバーURLなら) 保存前にスキームとホスト名部分を切り落とす
                String rootUrl = ContentsManager.InstanceHolder.INSTANCE.getRootUrl();
                if (rootUrl != null && url.startsWith(rootUrl)) {
                    Uri.Builder builder = Uri.parse(url).buildUpon();
                    builder.scheme(null);
                    builder.authority(null);
                    url = builder.toString();
                }

                outState.putString("webview_url", url);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // 電源状態受信開始
        Context context = getContext();
        if (context != null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            filter.addAction(Intent.ACTION_BATTERY_OKAY);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_POWER_USAGE_SUMMARY);
            // Paired with unregisterReceiver in onStop; each start must be matched by one stop.
            context.registerReceiver(batteryReceiver, filter);
        }

        // ライフサイクル
        FragmentActivity act = getActivity();
        BaseActivity bact = (act instanceof BaseActivity) ? (BaseActivity)act : null;
        if (bact != null) {
            // Observed with the activity as owner, so removal does not happen automatically when
            // the fragment stops; onStop removes these observers explicitly.
            bact.keyboardVisibilityLiveData.observe(bact, keyboardVisibilityObserver);
            bact.connectivityLiveData.observe(bact, connectivityObserver);
        }

        if (webView != null) {
            // 未ロードならロードする
            if (webView.getUrl() == null) {
                loadInitialUrl();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (webView != null) {
            // Stops loading first, then releases the receiver and observers registered in onStart.
            webView.stopLoading();
        }

        // 電源状態の受信終了
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(batteryReceiver);
        }

        // ライフサイクル
        FragmentActivity act = getActivity();
        BaseActivity bact = (act instanceof BaseActivity) ? (BaseActivity)act : null;
        if (bact != null) {
            bact.keyboardVisibilityLiveData.removeObserver(keyboardVisibilityObserver);
            bact.connectivityLiveData.removeObserver(connectivityObserver);
        }
    }

    /**
     * フォアグラウンドに遷移したときに呼ばれる.
     */
    @Override
    public void onEnterForeground() {
        if (apiBridge == null) {
            // 未初期化時は何もしない
            return;
        }

        // Sent with no parameters; the bridge turns it into a page event.
        apiBridge.dispatchEvent("foreground", null);
    }

    /**
     * バックグランドに移行したときに呼ばれる.
     */
    @Override
    public void onEnterBackground() {
        if (apiBridge == null) {
            // 未初期化時は何もしない
            return;
        }

        // Mirrors onEnterForeground with the "background" event name.
        apiBridge.dispatchEvent("background", null);
    }

    /**
     * ContentsManager から通知されたときに初期URLを読み込み直す.
     */
    @Override
    public void onServerPortChanged(int newPortNumber) {
        // 初期URLをロードする
        loadInitialUrl();
    }

    /**
     * Final instances, because removeObserver in onStop must receive the same objects that observe
     * received in onStart. Index 0 is for keyboard visibility and index 1 for connectivity.
     */
    public final Observer<Boolean> keyboardVisibilityObserver = new FragmentEventObserver(this, 0);
    public final Observer<Boolean> connectivityObserver = new FragmentEventObserver(this, 1);

    /**
     * URLをロードする.
     */
    public final void loadInitialUrl() {
        // Can run many times (from onStart and on a port change). It reloads the config, sets the
        // UA, rewrites the URL and then loads it.
        if (webView == null) {
            return;
        }

        ContentsManager mgr = ContentsManager.InstanceHolder.INSTANCE;
        // ContentsConfig を更新する
        mgr.loadConfig(getContext());
        ContentsConfig config = mgr.config;

        // ContentsConfig で指定された User-Agent を設定する
        final String ua = config.customUserAgent;
        // With userAgentOverride the custom string replaces the UA. Otherwise a custom value X
        // gives defaultUserAgent + " X". This is always built from the saved default, so repeated
        // calls do not stack suffixes.
        if (ua != null) {
            WebSettings ws = webView.getSettings();
            if (config.userAgentOverride) {
                // User-Agent を上書きする
                ws.setUserAgentString(ua);
            } else {
                // 初期の User-Agent にアプリ指定のものを追記する
                ws.setUserAgentString(defaultUserAgent + " " + ua);
            }
        }

        String url = initialUrl;
        // 元URLにルールを適用する
        if (url != null) {
            ContentsConfig rulesConfig = mgr.config;
            if (rulesConfig != null) {
                // 最初に一致したルールで書き換える
                for (ContentsConfig.UrlModifierRule rule : rulesConfig.urlModifierRules) {
                    // matches() needs the whole URL to match. Only the first matching rule
                    // applies, and its target may use groups. For example, the pattern /old/(.*)
                    // with the target /new/$1 turns /old/a.html into /new/a.html.
                    Matcher matcher = rule.urlPattern.matcher(url);
                    if (matcher.matches()) {
                        url = matcher.replaceAll(rule.target);
                        break;
                    }
                }
            }

            Uri uri = Uri.parse(url);
            if (uri != null) {
                // すでにスキームを持っているなら修正しない.
                if (uri.getScheme() == null) {
                    // スキームを持っていないなら常識的に サーバーURLだと判断する.
                    url = mgr.getServerUrl(url);
                }
            } else {
                url = null;
            }
        }
        // With no start URL, the server's default URL is used. If that is also null, nothing is
        // loaded.
        if (url == null) {
            // 初期URLがなければ server URLからデフォルトで.
            url = mgr.getServerUrl(null);
        }
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape are forwarded, as true and false; any other orientation
        // value is ignored.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (apiBridge != null) {
                    apiBridge.onOrientationChanged(true);
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (apiBridge != null) {
                    apiBridge.onOrientationChanged(false);
                }
                break;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (apiBridge != null) {
            // リソース解放
            apiBridge.clearPending();
            synchronized (apiBridge.functionNamesBySession) {
                apiBridge.functionNamesBySession.clear();
            }
        }
    }

    /** アプリケーションインスタンスを返す. */
    @Nullable
    public final BaseApplication getBaseApplication() {
        BaseApplication ba = null;
        // Returns null after detach or when the application object is not a BaseApplication, so
        // callers must check for null.
        if (getContext() == null) {
            // すでに切り離されている
        } else {
            android.content.Context appCx = getContext().getApplicationContext();
            ba = (appCx instanceof BaseApplication) ? (BaseApplication)appCx : null;
        }
        return ba;
    }

    // 外部Activityを起動して結果を監視する.
    public void launchActivityForResult(Intent intent, OnActivityResultHandler cb) {
        // Does nothing before onCreate. Each call replaces the stored handler, so only the latest
        // callback receives a result.
        if (lifeCycleObserver == null) {
            return;
        }
        lifeCycleObserver.activityResultHandler = cb;
        lifeCycleObserver.activityResultLauncher.launch(intent, null);
    }
}
