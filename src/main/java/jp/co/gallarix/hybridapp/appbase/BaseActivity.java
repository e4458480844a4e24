/*
 * Hosts the hybrid app's web contents and brings them up in order. It can first wait for a Google
 * Play services security provider update, then checks for installed contents and extracts the
 * bundled contents.zip through ContentsManager when needed. It then starts the local contents
 * server and loads a URL into ContentsFragment. contentsState tracks this sequence: onStart drives
 * it, the plugin callbacks resume it, onStop cancels or rewinds unfinished steps, and the state
 * and view mode codes survive recreation through the saved Bundle. Per-URL ContentsConfig rules
 * set the system bars and back key, while key, connectivity and inset events are relayed to the
 * contents.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import jp.co.gallarix.hybridapp.LocalContentsServer;
import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.GooglePlayServicesPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.SecurityProviderUpdateListener;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.INetworkConnectivityPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityListener;

public class BaseActivity extends AppCompatActivity implements OnApplyWindowInsetsListener, SecurityProviderUpdateListener, NetworkConnectivityListener {


    /**
     * Static, so one successful update covers every later instance in the process; while it is
     * false, each onStart requests the update again.
     */
    public static boolean securityProviderReady;
    /**
     * Drives prepareContents and showContents; its code is saved and restored across recreation.
     */
    public ContentsState contentsState = ContentsState.INIT;
    public ViewMode viewMode = ViewMode.NORMAL;
    /**
     * URL from the launch intent, held here until the contents are shown.
     */
    public String pendingUrl = null;
    public final MutableLiveData<Boolean> keyboardVisibilityLiveData = new MutableLiveData<>();
    /**
     * Registered on the content view in onCreate and removed in onDestroy; the listener is given
     * this activity.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new KeyboardVisibilityListener(this);
    /**
     * Fed by the network connectivity plugin callbacks while the activity is between onStart and
     * onStop.
     */
    public final MutableLiveData<Boolean> connectivityLiveData = new MutableLiveData<>();
    /**
     * Window insets in density-independent pixels, set by onApplyWindowInsets.
     */
    public float systemInsetTop;
    public float systemInsetBottom;

    /**
     * Returns at once while extraction or the security provider check is running, because their
     * callbacks continue into showContents or back into this method when they finish.
     */
    public final void prepareContents() {
        switch (contentsState) {
            case EXTRACTING:
            case CHECKING_GMS_SECURITY_PROVIDER_INSTALLED:
                break;
            default:
                ContentsManager cm = ContentsManager.InstanceHolder.INSTANCE;
                boolean contentsInstalled = false;
                // A null digest or a version of -1 counts as nothing installed.
                if (cm.currentDigest != null && -1 != cm.currentVersion) {
                    File currentContentsDir = ContentsManager.contentsDirFor(this, cm.currentDigest, cm.currentVersion);
                    if (currentContentsDir.exists()) {
                        // A plain file in place of the contents directory is removed and treated
                        // as not installed, so the bundled archive is extracted again.
                        if (!currentContentsDir.isDirectory()) {
                            FileUtilities.deleteTree(currentContentsDir);
                        } else {
                            contentsInstalled = true;
                        }
                    }
                }
                // Installed contents are used unless the bundled version 9 supersedes them.
                if (contentsInstalled && ((cm.currentVersion > 9) || (cm.currentVersion == 9 && cm.bundledContentsDigest.equals(cm.currentDigest)))) {
                    showContents(this.pendingUrl);
                    return;
                }
                // Reached when nothing is installed, the version is below 9, or it is 9 with a
                // digest other than the bundled one; for example, an installed version 9 with
                // another digest is replaced, while version 10 is kept whatever its digest.
                this.contentsState = ContentsState.EXTRACTING;
                // On success the pending URL is shown; onFailure takes no action.
                ContentsUpdateCallback callback = new ContentsUpdateCallback() {
                    @Override
                    public void onSuccess() {
                        BaseActivity baseActivity = BaseActivity.this;
                        baseActivity.showContents(baseActivity.pendingUrl);
                    }

                    @Override
                    public void onFailure() {
                    }
                };
                try {
                    // The asset is first copied to a temp file in the cache directory, because
                    // startUpdate works on a File.
                    File tempFile = File.createTempFile("contents", ".tmp", getCacheDir());
                    FileUtilities.copyAsset(this, "contents.zip", tempFile);
                    if (tempFile.exists()) {
                        cm.version = 9;
                        // When the update starts, the manager keeps the temp file; when it is
                        // refused, the file is deleted at once.
                        if (cm.startUpdate(this, tempFile, callback)) {
                            cm.tempFile = tempFile;
                            return;
                        } else {
                            tempFile.delete();
                            return;
                        }
                    }
                    return;
                } catch (IOException e) {
                    return;
                }
        }
    }

    /**
     * Starts the local server only on the move into READY; in READY or CONTENTS_LOADED the server
     * is taken as already running. runOnUiThread lets this be called from any thread, such as the
     * update callback.
     */
    public final void showContents(final String url) {
        if (ContentsState.READY != this.contentsState && ContentsState.CONTENTS_LOADED != this.contentsState) {
            this.contentsState = ContentsState.READY;
            ContentsManager.InstanceHolder.INSTANCE.startServer(this);
        }
        runOnUiThread(new ContentLoadRunnable(this, url));
    }

    /**
     * Loads only when the contents are READY or CONTENTS_LOADED and the fragment has its web view;
     * in any other case the URL is dropped here.
     */
    public void loadUrlInFragment(final String url) {
        switch (this.contentsState) {
            case READY:
            case CONTENTS_LOADED:
                ContentsFragment fragment = getContentsFragment();
                if (fragment != null && fragment.webView != null) {
                    fragment.initialUrl = url;
                    fragment.loadInitialUrl();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Unlike prepareContents, installs an archive and version supplied by the caller and, on
     * success, reloads from url before passing the result on to the caller's callback.
     */
    public void installContents(File tempFile, int contentsVersion, final String url, final ContentsUpdateCallback callback) {
        final ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        this.contentsState = ContentsState.EXTRACTING;
        ContentsUpdateCallback internalCallback = new ContentsUpdateCallback() {
            @Override
            public void onSuccess() {
                // The running server, if any, is stopped and cleared with port 0, so the manager
                // holds no listener for the replaced contents.
                LocalContentsServer server = manager.server;
                if (server != null) {
                    server.stopListening();
                    manager.server = null;
                    manager.serverPort = 0;
                }
                BaseActivity.this.runOnUiThread(new ContentLoadRunnable(BaseActivity.this, url, 0));
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        };
        manager.version = contentsVersion;
        // A refused start reports failure at once through the same callback path as a failed
        // update.
        if (!manager.startUpdate(this, tempFile, internalCallback)) {
            internalCallback.onFailure();
        }
    }

    /**
     * Looks up the status and navigation bar rules for the page's URL, taken relative to the
     * contents, and applies them; onResume calls this with the web view's current URL, or null.
     */
    public void applySystemBars(String contentsUrl) {
        ContentsManager cm = ContentsManager.InstanceHolder.INSTANCE;
        String url = cm.toRelativeUrl(contentsUrl);
        ContentsConfig.StatusBarRule statusBarRule = cm.getStatusBarRule(url);
        ContentsConfig.NavigationBarRule navigationBarRule = cm.getNavigationBarRule(url);
        Window window = getWindow();
        View decorView = window.getDecorView();
        boolean decorFitsSystemWindows = true;
        // Bit masks of inset types to hide and show; for example, a hidden status bar and a shown
        // navigation bar give hide = statusBars and show = navigationBars.
        int hide = 0;
        int show = 0;
        if (statusBarRule.hidden) {
            hide = WindowInsetsCompat.Type.statusBars();
        } else {
            show = WindowInsetsCompat.Type.statusBars();
            // A colour is applied only to a bar that stays visible.
            window.setStatusBarColor(statusBarRule.backgroundColor);
        }
        if (navigationBarRule.hidden) {
            hide |= WindowInsetsCompat.Type.navigationBars();
        } else {
            show |= WindowInsetsCompat.Type.navigationBars();
            window.setNavigationBarColor(navigationBarRule.backgroundColor);
        }
        // Either bar overlaying lets the whole layout extend under the system bars.
        if (statusBarRule.overlay || navigationBarRule.overlay) {
            decorFitsSystemWindows = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows);
        } else {
            // Before API 30, the three layout flags are set or cleared together as the equivalent
            // of setDecorFitsSystemWindows.
            int flags = decorView.getSystemUiVisibility();
            if (decorFitsSystemWindows) {
                flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            decorView.setSystemUiVisibility(flags);
        }
        WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(window, decorView);
        wic.show(show);
        wic.hide(hide);
        boolean isLightStatusBar = ContentsConfig.StatusBarStyle.LIGHT == statusBarRule.style;
        wic.setAppearanceLightStatusBars(isLightStatusBar);
        boolean isLightNavigationBar = ContentsConfig.NavigationBarStyle.LIGHT == navigationBarRule.style;
        wic.setAppearanceLightNavigationBars(isLightNavigationBar);
        // With any bar hidden, a swipe shows the bars only transiently; otherwise the touch
        // behaviour is used.
        int behavior = statusBarRule.hidden || navigationBarRule.hidden ? WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE : WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH;
        wic.setSystemBarsBehavior(behavior);
    }

    @Override
    public void onUpdateSucceeded(IGooglePlayServicesPlugin plugin) {
        // The flag is set even when the state has moved on, so later onStart calls skip the
        // request.
        securityProviderReady = true;
        switch (this.contentsState) {
            // Only an activity still waiting resumes; it is reset to INIT first because
            // prepareContents skips the checking state.
            case CHECKING_GMS_SECURITY_PROVIDER_INSTALLED:
                this.contentsState = ContentsState.INIT;
                prepareContents();
                return;
            default:
                return;
        }
    }

    @Override
    public void onUpdateFailed(IGooglePlayServicesPlugin plugin) {
        // Failure continues the same way but leaves the flag false, so the next onStart asks
        // again.
        switch (this.contentsState) {
            case CHECKING_GMS_SECURITY_PROVIDER_INSTALLED:
                this.contentsState = ContentsState.INIT;
                prepareContents();
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the state is restored; given getIntent(), the intent counts as recreated, so
        // its URL waits in pendingUrl for showContents. A restored view mode overrides INTERNAL
        // set here.
        handleIntent(getIntent());
        int contentsState = this.contentsState.code;
        int viewMode = this.viewMode.code;
        if (savedInstanceState != null) {
            contentsState = savedInstanceState.getInt("contents_state", contentsState);
            viewMode = savedInstanceState.getInt("view_mode", viewMode);
        }
        // Codes map back to the enum constants by their code values; an unknown code throws.
        switch (contentsState) {
            case 0:
                this.contentsState = ContentsState.INIT;
                break;
            case 1:
                this.contentsState = ContentsState.CHECKING_GMS_SECURITY_PROVIDER_INSTALLED;
                break;
            case 2:
                this.contentsState = ContentsState.EXTRACTING;
                break;
            case 3:
                this.contentsState = ContentsState.READY;
                break;
            case 4:
                this.contentsState = ContentsState.CONTENTS_LOADED;
                break;
            default:
                throw new IllegalArgumentException("Unknown contents state.");
        }
        switch (viewMode) {
            case 0:
                this.viewMode = ViewMode.NORMAL;
                break;
            case 1:
                this.viewMode = ViewMode.INTERNAL;
                break;
            default:
                throw new IllegalArgumentException("Unknown view mode.");
        }
        // A restored READY or CONTENTS_LOADED state needs the server started here, since
        // showContents starts it only when leaving the other states.
        switch (contentsState) {
            case 3:
            case 4:
                ContentsManager.InstanceHolder.INSTANCE.startServer(this);
                break;
        }
        View content = findViewById(android.R.id.content);
        if (content != null) {
            ViewTreeObserver vto = content.getViewTreeObserver();
            if (vto != null && vto.isAlive()) {
                vto.addOnGlobalLayoutListener(globalLayoutListener);
            }
        }
        View decorView = getWindow().getDecorView();
        // Insets reaching the decor view are handled by onApplyWindowInsets.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        View content = findViewById(android.R.id.content);
        if (content != null) {
            ViewTreeObserver vto = content.getViewTreeObserver();
            if (vto != null && vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(globalLayoutListener);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        ContentsFragment fragment = getContentsFragment();

        if (fragment != null) {
            // Keys go to the contents unless a back key rule enables the native back key
            boolean nativeBackKeyEnabled = false;
            // Only a back key release consults the rules; the first rule whose pattern is found
            // anywhere in the relative URL decides, and later rules are ignored.
            if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                if (fragment.webView != null) {
                    ContentsManager cm = ContentsManager.InstanceHolder.INSTANCE;
                    String url = cm.toRelativeUrl(fragment.webView.getUrl());
                    if (cm.config != null && url != null) {
                        for (ContentsConfig.BackKeyRule backKeyRule : cm.config.backKeyRules) {
                            if (backKeyRule.urlPattern != null && backKeyRule.urlPattern.matcher(url).find()) {
                                nativeBackKeyEnabled = backKeyRule.enabled;
                                break;
                            }
                        }
                    }
                }
            }

            // While the native back key is off, every key release is consumed here, including keys
            // with no event and releases with no bridge; the mapped keys become events for the
            // contents.
            if (!nativeBackKeyEnabled) {
                ApiBridge apiBridge = fragment.apiBridge;
                if (apiBridge != null) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_SEARCH:
                            apiBridge.dispatchEvent("searchbutton", null);
                            break;
                        case KeyEvent.KEYCODE_MENU:
                            apiBridge.dispatchEvent("menubutton", null);
                            break;
                        case KeyEvent.KEYCODE_BACK:
                            apiBridge.dispatchEvent("backbutton", null);
                            break;
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            apiBridge.dispatchEvent("volumeupbutton", null);
                            break;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            apiBridge.dispatchEvent("volumedownbutton", null);
                            break;
                    }
                }
                return true;
            }
        }
        // Without a fragment, or when a back key rule enables it, the default handling runs.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        ContentsFragment fragment = getContentsFragment();

        String url = null;
        if (fragment != null && fragment.webView != null) {
            url = fragment.webView.getUrl();
        }
        // url stays null when there is no web view yet.
        applySystemBars(url);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeListener in onStop.
        IPluginBase networkConnectivityPlugin = PluginManager.getInstance().getPlugin("network_connectivity");
        if (networkConnectivityPlugin instanceof INetworkConnectivityPlugin) {
            INetworkConnectivityPlugin plugin = (INetworkConnectivityPlugin) networkConnectivityPlugin;
            plugin.addListener(this);
        }
        // The state is set to checking after the request, so the prepareContents call below
        // returns at once and the update callbacks continue from there.
        if (!securityProviderReady) {
            IPluginBase googlePlayServicesPlugin = PluginManager.getInstance().getPlugin("google_play_services");
            if (googlePlayServicesPlugin instanceof IGooglePlayServicesPlugin) {
                IGooglePlayServicesPlugin plugin = (IGooglePlayServicesPlugin) googlePlayServicesPlugin;
                plugin.requestSecurityProviderUpdate(this, this);
                this.contentsState = ContentsState.CHECKING_GMS_SECURITY_PROVIDER_INSTALLED;
            }
        }

        prepareContents();
    }

    @Override
    public void onStop() {
        super.onStop();
        boolean contentsUpdateStarted = false;
        // Unfinished steps go back to INIT, with any running extraction cancelled, so the next
        // onStart begins again; READY and CONTENTS_LOADED are kept.
        switch (this.contentsState) {
            case INIT:
            case CHECKING_GMS_SECURITY_PROVIDER_INSTALLED:
                contentsUpdateStarted = true;
                break;
            case EXTRACTING:
                ZipExtractor extractor = ContentsManager.InstanceHolder.INSTANCE.zipExtractor;
                if (extractor != null) {
                    extractor.cancel();
                }
                contentsUpdateStarted = true;
                break;
        }
        if (contentsUpdateStarted) {
            this.contentsState = ContentsState.INIT;
        }
        IPluginBase networkConnectivityPlugin = PluginManager.getInstance().getPlugin("network_connectivity");
        if (networkConnectivityPlugin instanceof INetworkConnectivityPlugin) {
            INetworkConnectivityPlugin plugin = (INetworkConnectivityPlugin) networkConnectivityPlugin;
            plugin.removeListener(this);
        }
    }

    public final ContentsFragment getContentsFragment() {
        // Found by the tag equal to ContentsFragment's class name; returns null if the fragment is
        // absent or of another type.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ContentsFragment.class.getName());
        if (fragment instanceof ContentsFragment) {
            return (ContentsFragment) fragment;
        }
        return null;
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        boolean isLaunchedBySetting = intent.hasCategory("android.intent.category.NOTIFICATION_PREFERENCES");
        // Intent does not override equals, so this is true only for the activity's current intent
        // object, as in onCreate; onNewIntent passes a different intent, whose URL is loaded at
        // once.
        boolean isRecreated = intent.equals(getIntent());
        String action = intent.getAction();
        Set<String> categories = intent.getCategories();
        Uri data = intent.getData();
        String dataString = data != null ? data.toString() : null;
        Bundle extras = intent.getExtras();
        String notificationUrlString = null;
        if (extras != null) {
            // The click URL extra may be a String or a Uri; other types are ignored.
            Object clickUrl = extras.get("native_notification_click_url");
            if (clickUrl instanceof String) {
                notificationUrlString = (String) clickUrl;
            } else if (clickUrl instanceof Uri) {
                notificationUrlString = clickUrl.toString();
            }
        }
        String urlString = null;
        // Picks the URL by action: an internal view sets INTERNAL mode and uses the data URI, a
        // notification click uses the extra, a browsable VIEW prefers the data URI over the extra,
        // and a launcher start uses only the extra.
        if ("action.VIEW_INTERNAL".equals(action)) {
            this.viewMode = ViewMode.INTERNAL;
            urlString = dataString;
        } else if ("NATIVE_NOTIFICATION_CLICK_ACTION".equals(action)) {
            urlString = notificationUrlString;
        } else if ("android.intent.action.VIEW".equals(action) && categories != null && categories.contains("android.intent.category.BROWSABLE")) {
            urlString = dataString != null ? dataString : notificationUrlString;
        } else if ("android.intent.action.MAIN".equals(action) && categories != null && categories.contains("android.intent.category.LAUNCHER")) {
            urlString = notificationUrlString;
        }
        if (urlString != null) {
            if (isRecreated) {
                this.pendingUrl = urlString;
            } else {
                loadUrlInFragment(urlString);
            }
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converted to dp by dividing by density; for example, 72 px at density 3.0 gives 24.0.
        this.systemInsetTop = insets.getSystemWindowInsetTop() / metrics.density;
        this.systemInsetBottom = insets.getSystemWindowInsetBottom() / metrics.density;
        int vis = v.getSystemUiVisibility();
        int topInset = 0;
        // A top margin equal to the top inset applies only when the layout hides the navigation
        // without fullscreen; otherwise it is zero, and the bottom margin is always zero.
        if (0 == (vis & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) && 0 != (vis & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)) {
            topInset = insets.getSystemWindowInsetTop();
        }
        ContentFrameLayout content = findViewById(android.R.id.content);
        // The cast needs the content view's parent to give it LinearLayout parameters.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();
        params.topMargin = topInset;
        params.bottomMargin = 0;
        content.setLayoutParams(params);
        // Children still receive the insets unchanged.
        return ViewCompat.onApplyWindowInsets(v, insets);
    }

    @Override
    public void onNetworkLost(INetworkConnectivityPlugin plugin) {
        // The network callback runs on its own thread, where LiveData takes only a posted value.
        connectivityLiveData.postValue(false);
    }

    @Override
    public void onResolvableError(IGooglePlayServicesPlugin plugin, int errorCode, Intent errorResolutionIntent) {
        // The cast needs the plugin to be GooglePlayServicesPluginImpl, and the listener is told
        // when the dialog is cancelled.
        GmsDialogCancelListener listener = new GmsDialogCancelListener(this, plugin);
        // The state stays CHECKING_GMS_SECURITY_PROVIDER_INSTALLED, so that cancelling the dialog
        // goes on to prepare the contents.
        ((GooglePlayServicesPluginImpl) plugin).showErrorDialog(this, errorCode, 1000, listener);
    }

    @Override
    public void onNetworkAvailable(INetworkConnectivityPlugin plugin) {
        connectivityLiveData.postValue(true);
    }

    /**
     * Left empty; the saved state is read back in onCreate instead.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by the switches in onCreate.
        outState.putInt("contents_state", this.contentsState.code);
        outState.putInt("view_mode", this.viewMode.code);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * code is the value saved in the Bundle; onCreate maps it back, so a new constant needs a case
     * there.
     */
    public enum ViewMode {
        NORMAL(0),
        INTERNAL(1);

        public final int code;

        ViewMode(int code) {
            this.code = code;
        }
    }

    /**
     * Codes follow the startup order from INIT to CONTENTS_LOADED and are saved and mapped back
     * like ViewMode's.
     */
    public enum ContentsState {
        INIT(0),
        CHECKING_GMS_SECURITY_PROVIDER_INSTALLED(1),
        EXTRACTING(2),
        READY(3),
        CONTENTS_LOADED(4);

        public final int code;

        ContentsState(int code) {
            this.code = code;
        }
    }
}
