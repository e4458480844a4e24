/*
 * Tests the JavaScript bridge from the page's side through PageSession, which starts the app,
 * opens a session, creates API instances with initApi, calls their methods with invokeApi and
 * waits for the scripts the app evaluates in answer. The tests cover console logging and error
 * codes, calls made before their instance exists, creation of event and platform instances, and
 * MethodSpec dispatch on arguments. They also cover app events (pause, resume, back button,
 * offline and orientation change) and links that open the dialer, mail, a reload in the same view,
 * or an internal WebView activity whose close is reported back to the page as an event.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.WebViewActivity;
import jp.co.gallarix.hybridapp.appbase.api.event.Event;
import jp.co.gallarix.hybridapp.appbase.api.platform.Platform;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.INetworkConnectivityPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityListener;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityPluginImpl;
import jp.dalsafen.app.dalsafen.AppHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Sessions and calls, app events, links, console, event and platform. */
@RunWith(RobolectricTestRunner.class)
public class ApiBridgeTest {
    @Test
    public void consoleLogsAndAnswersSuccessUnknownMethodsAnswerError4() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("console", "c1", "{}");

        // The message holds escaped quotes and a newline, so the logged text shows the argument
        // was decoded from JSON, not passed through raw.
        page.invokeApi("c1", "warn", "t1", "{\"message\": \"a \\\"quoted\\\" line\\nand more\"}");
        // A success carrying no result values gives an empty array from success().
        assertEquals(0, page.success("t1").length());
        assertEquals("a \"quoted\" line\nand more", ShadowLog.getLogsForTag("dalsafen").get(0).msg);

        page.invokeApi("c1", "nosuch", "t2", "{}");
        // An unknown method name is expected to answer error code 4.
        assertEquals(4, page.error("t2"));
        page.invokeApi("c1", "log", "t3", "{\"tag\": \"x\"}");
        // "log" with a tag but no message must still answer with the error function; answer() is
        // used because the code is not checked here.
        assertEquals("error", page.answer("t3").getString(0));
    }

    @Test
    public void callsBeforeTheirInstanceAreQueuedAndRunWhenItExists() throws Exception {
        PageSession page = PageSession.start();
        // The instance c2 does not exist yet, so nothing is logged until initApi creates it; then
        // the held call runs and gets its answer.
        page.invokeApi("c2", "info", "t1", "{\"message\": \"early\", \"tag\": \"q\"}");
        assertTrue(ShadowLog.getLogsForTag("q").isEmpty());

        page.initApi("console", "c2", "{}");
        assertEquals(0, page.success("t1").length());
        assertEquals("early", ShadowLog.getLogsForTag("q").get(0).msg);
    }

    @Test
    public void eventAndPlatformInstancesCanBeCreated() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("event", "e1", "{}");
        page.initApi("platform", "p1", "{}");
        assertTrue(ApiManager.getInstance().getExecutor(page.sessionId, "e1") instanceof Event);
        assertTrue(ApiManager.getInstance().getExecutor(page.sessionId, "p1") instanceof Platform);
        // The platform map handed to the start function carries the app's version string and
        // version code.
        assertEquals("1.0", page.platform.getString("appVersionString"));
        assertEquals(1, page.platform.getInt("appVersionCode"));
    }

    @Test
    public void arrayAndNoArgumentHandlersOfAMethodRun() throws Exception {
        List<Object> calls = new ArrayList<>();
        ApiExecutor executor = new ApiExecutor(RuntimeEnvironment.getApplication()) { };
        // The four MethodSpec slots are given as a handler taking only the transaction id, null, a
        // handler taking the id and the arguments, and null; the call with [7] must reach the
        // second handler and the call without arguments the first.
        executor.methods.put("m", new ApiExecutor.MethodSpec(id -> calls.add(id), null, (id, args) -> calls.add(args.opt(0)), null));
        executor.execute("m", "t1", new JSONArray("[7]"));
        executor.execute("m", "t2", null);
        // The order [7, t2] shows each handler ran synchronously within its execute call.
        assertEquals("[7, t2]", calls.toString());
    }

    @Test
    public void appEventsReachThePage() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("device", "d1", "{}");
        // The brightness is set first, so the pause has a change to undo.
        page.invokeApi("d1", "setScreenBrightnessLevel", "t1", "{\"level\": 50}");
        page.success("t1");

        // The pause reaches the API instances too: device gives the window its brightness back.
        AppHost.controller.pause();
        page.event("pause");
        // A negative screenBrightness is the window's "no override" value, so the device instance
        // gave the brightness back on pause.
        assertTrue(page.activity.getWindow().getAttributes().screenBrightness < 0);
        AppHost.controller.resume();
        page.event("resume");

        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The key pair reaches the page as a backbutton event, and the activity does not finish,
        // so the page receives the back press instead of the activity closing.
        page.event("backbutton");
        assertFalse(page.activity.isFinishing());

        // The network callback runs on a thread of its own; a listener may remove itself meanwhile.
        NetworkConnectivityPluginImpl plugin = (NetworkConnectivityPluginImpl) PluginManager.getInstance().getPlugin("network_connectivity");
        List<String> heard = new ArrayList<>();
        // This listener removes itself while being notified, and the next listener must still hear
        // the loss, so removal during a notification must not break the delivery loop.
        plugin.addListener(new NetworkConnectivityListener() {
            public void onNetworkLost(INetworkConnectivityPlugin p) { p.removeListener(this); }
            public void onNetworkAvailable(INetworkConnectivityPlugin p) { }
        });
        NetworkConnectivityListener last = new NetworkConnectivityListener() {
            public void onNetworkLost(INetworkConnectivityPlugin p) { heard.add("lost"); }
            public void onNetworkAvailable(INetworkConnectivityPlugin p) { }
        };
        plugin.addListener(last);
        // The callback runs on a thread of its own and is joined, so heard is complete before it
        // is checked.
        Thread network = new Thread(() -> plugin.networkCallback.onLost(null));
        network.start();
        network.join();
        // The plugin comes from a shared PluginManager instance, so the test removes its listener
        // before other tests run.
        plugin.removeListener(last);
        page.event("offline");
        assertEquals(List.of("lost"), heard);

        Configuration landscape = new Configuration(page.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change is passed straight to the fragment; the event's second argument
        // must carry orientation "landscape".
        page.fragment.onConfigurationChanged(landscape);
        assertEquals("landscape", page.event("orientationchanged").getJSONObject(1).getString("orientation"));
    }

    /**
     * Builds a main-frame GET request with a user gesture for the URL, hands it to the WebView
     * client's shouldOverrideUrlLoading, and returns whether the app took the navigation over.
     */
    private static boolean follow(BaseActivity activity, String url) {
        WebView webView = activity.getContentsFragment().webView;
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
        AppHost.idleUntil(() -> true);
        return handled;
    }

    @Test
    public void linksOpenTheDialerMailAndTheInternalViewWhoseCloseIsReported() throws Exception {
        PageSession page = PageSession.start();
        BaseActivity main = page.activity;

        // A tel: link is taken over and becomes an ACTION_VIEW intent with the same URI.
        assertTrue(follow(main, "tel:0123"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0123", dial.getDataString());

        // A mailto: link becomes ACTION_SEND, with the subject taken from its query.
        assertTrue(follow(main, "mailto:a@example.com?subject=hi"));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The page URL without "index.html", such as the localhost root ending in a slash, so the
        // links below stay on the served contents.
        String root = main.getContentsFragment().webView.getUrl().replace("index.html", "");
        // A _native_load_url value is a query value, percent-encoded.
        assertTrue(follow(main, root + "index.html?_native_load_url=" + Uri.encode(root + "index.html?z=1")));
        // The decoded value is loaded in the same WebView, query included.
        assertEquals(root + "index.html?z=1", AppHost.loadedUrl(main));

        // The _native_open_internal marker is removed from the query, leaving a=1, and the URL
        // goes to WebViewActivity with the action "action.VIEW_INTERNAL".
        assertTrue(follow(main, root + "index.html?_native_open_internal&a=1"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("action.VIEW_INTERNAL", open.getAction());
        assertEquals(root + "index.html?a=1", open.getDataString());

        // The internal view shows the page; a _native_close link finishes it with its URL.
        WebViewActivity internal = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        AppHost.showContents(internal);
        assertEquals(root + "index.html?a=1", AppHost.loadedUrl(internal));
        // A _native_close link is taken over and finishes the internal view with RESULT_OK.
        assertTrue(follow(internal, root + "index.html?_native_close&b=2"));
        assertTrue(internal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(internal).getResultCode());

        // The internal activity's result is handed to the main activity with receiveResult, the
        // request intent being the one captured above.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(internal).getResultIntent());
        JSONArray closed = page.event("webviewclosed");
        // The reported URL is relative to the root and keeps b=2 with the _native_close marker
        // removed.
        assertEquals("/index.html?b=2", closed.getJSONObject(1).getString("url"));
    }
}
