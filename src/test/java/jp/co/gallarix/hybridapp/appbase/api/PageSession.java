/*
 * Plays the page's JavaScript side of the bridge in tests. on() reports the page start, calls
 * startSession, waits for the app's start script, keeps the session id and platform map from it
 * and answers true through that script's callback. After that, initApi and invokeApi send JSON
 * messages through call(), which runs each Bridge call on a thread of its own while running the
 * main looper. record() captures every script the app evaluates together with its callback, and
 * answer(), event() and pageCall() find the one they need through await(), reading the function
 * name and arguments from the script text. sessionId must be set before initApi or invokeApi,
 * which on() ensures.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.dalsafen.app.dalsafen.AppHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * The page's side of the bridge, driven as the page's JavaScript would: it calls the
 * {@code Bridge} methods on a bridge thread (as the WebView does), keeps every script the app asks
 * the WebView to evaluate, and answers the start function with true. The page's functions are
 * named start, init, error, close and event.
 */
public final class PageSession {
    public final BaseActivity activity;
    public final ContentsFragment fragment;
    public final ApiBridge bridge;
    /**
     * scripts and callbacks grow together in record(), so an index into scripts also finds the
     * callback that answers that script.
     */
    public final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();
    /**
     * Compared by identity in record(), so a new String is recorded even when its text repeats,
     * while rereading the unchanged last script is not.
     */
    private String lastSeen;
    public String sessionId;
    /** The platform map the start function was handed. */
    public JSONObject platform;

    private PageSession(BaseActivity activity) {
        this.activity = activity;
        this.fragment = activity.getContentsFragment();
        this.bridge = fragment.apiBridge;
    }

    /** Starts the app and opens a session on its page. */
    public static PageSession start() throws Exception {
        return on(AppHost.start());
    }

    /** Opens a session on the page an activity shows. */
    public static PageSession on(BaseActivity activity) throws Exception {
        PageSession page = new PageSession(activity);
        WebView webView = page.fragment.webView;
        // A real WebView reports the page start before the page's script runs.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
        // The "f" list names the page functions that function() and await() later look for in the
        // app's scripts.
        page.call(b -> b.startSession("{\"v\": \"1\", \"p\": 0, \"f\": [\"start\", \"init\", \"error\", \"close\", \"event\"]}"));
        // A null argument matches any start script, so the first one evaluated is taken.
        int index = page.await("start", 0, null);
        page.sessionId = page.args(index).getString(0);
        page.platform = page.args(index).getJSONObject(1);
        // Answering "true" through the script's callback completes the start on the app's side,
        // and pump() then runs what that queues.
        page.callbacks.get(index).onReceiveValue("true");
        page.pump();
        return page;
    }

    /** Makes a Bridge call on a bridge thread and runs the main looper until it has returned. */
    public void call(Consumer<ApiBridge> jsCall) {
        // The Bridge call runs off the main thread, as it would from a real WebView, and the main
        // looper is run while the thread lives so the call is never left waiting on main-thread
        // work.
        Thread thread = new Thread(() -> jsCall.accept(bridge), "JavaBridge");
        thread.start();
        while (thread.isAlive()) {
            pumpOnce();
        }
        // Once the call has returned, the tasks it posted are drained and their scripts recorded.
        pump();
    }

    public void initApi(String className, String instanceId, String args) {
        // The ids go into the JSON without escaping and args is inserted verbatim, so the ids must
        // not contain quotes and args must be valid JSON text.
        call(b -> b.initApi(String.format("{\"sessionId\": \"%s\", \"className\": \"%s\", \"instanceId\": \"%s\", \"args\": %s}",
                sessionId, className, instanceId, args)));
    }

    /** Invokes a method; args is a JSON text or null for none. */
    public void invokeApi(String instanceId, String methodName, String transactionId, String args) {
        // When args is null, the "args" key is left out entirely rather than sent as null.
        call(b -> b.invokeApi(String.format("{\"sessionId\": \"%s\", \"instanceId\": \"%s\", \"methodName\": \"%s\", \"transactionId\": \"%s\"%s}",
                sessionId, instanceId, methodName, transactionId, args == null ? "" : ", \"args\": " + args)));
    }

    /**
     * Waits for the answer to a transaction: the arguments of the close (success) or error
     * function, from the transaction id on.
     */
    public JSONArray answer(String transactionId) throws JSONException {
        // A null function matches either close or error, and index 2 holds the transaction id, so
        // a script passing (x, y, "t1", r) gives the answer ["close", r].
        int index = await(null, 2, transactionId);
        JSONArray all = args(index);
        JSONArray answer = new JSONArray();
        answer.put(function(index));
        for (int i = 3; i < all.length(); ++i) {
            answer.put(all.get(i));
        }
        return answer;
    }

    /** The success results of a transaction; fails when it answered an error. */
    public JSONArray success(String transactionId) throws JSONException {
        JSONArray answer = answer(transactionId);
        if (!"close".equals(answer.getString(0))) {
            throw new AssertionError("expected success, got " + answer);
        }
        answer.remove(0);
        return answer;
    }

    /** The error code a transaction answered; fails when it succeeded. */
    public int error(String transactionId) throws JSONException {
        JSONArray answer = answer(transactionId);
        if (!"error".equals(answer.getString(0))) {
            throw new AssertionError("expected an error, got " + answer);
        }
        // The code is read from the "code" field of the first value after the transaction id; when
        // that value is not an object, -1 is returned.
        return answer.optJSONObject(1) == null ? -1 : answer.getJSONObject(1).getInt("code");
    }

    /** Waits for an app event; its arguments from the event name on. */
    public JSONArray event(String eventName) throws JSONException {
        // The event name is argument 1, so the result starts with the name and its data follows at
        // index 1.
        return tail(await("event", 1, eventName), 1);
    }

    /** Waits for a page method call (init function); its arguments from the method name on. */
    public JSONArray pageCall(String methodName) throws JSONException {
        // For init scripts, the method name is argument 2 and the result starts from it.
        return tail(await("init", 2, methodName), 2);
    }

    private JSONArray tail(int index, int from) throws JSONException {
        JSONArray all = args(index);
        JSONArray out = new JSONArray();
        for (int i = from; i < all.length(); ++i) {
            out.put(all.get(i));
        }
        return out;
    }

    /** Runs the main looper until it is idle, keeping each evaluated script. */
    public void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            // The shadow keeps only the last evaluated script, so recording after every task is
            // what keeps earlier scripts from being lost.
            record();
        }
        // This also catches a script evaluated while the looper was already idle.
        record();
    }

    private void pumpOnce() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (!looper.isIdle()) {
            looper.runOneTask();
            record();
        } else {
            try {
                // When nothing is queued, the loop sleeps 2 ms instead of spinning while the
                // bridge thread or the app works.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void record() {
        WebView webView = fragment.webView;
        // Nothing is recorded while the fragment has no WebView.
        String script = webView == null ? null : shadowOf(webView).getLastEvaluatedJavascript();
        if (script != null && script != lastSeen) {
            lastSeen = script;
            scripts.add(script);
            callbacks.add(shadowOf(webView).getLastEvaluatedJavascriptCallback());
        }
    }

    /** Index of the first script that calls function (any of close/error when null) with arg. */
    private int await(String function, int argIndex, String arg) {
        // Waits up to 20 seconds, then fails with every script recorded so far.
        long end = System.currentTimeMillis() + 20000;
        // The search always starts at the first script, so repeated waits for the same function
        // and argument return the same earliest match.
        int from = 0;
        while (true) {
            for (int i = from; i < scripts.size(); ++i) {
                String name = function(i);
                boolean nameMatches = function == null ? "close".equals(name) || "error".equals(name) : function.equals(name);
                // opt() returns the raw JSON value, so only a string argument can match.
                if (nameMatches && (arg == null || arg.equals(args(i).opt(argIndex)))) {
                    return i;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + (function == null ? "answer" : function) + " for " + arg + " in " + scripts);
            }
            pumpOnce();
        }
    }

    /** The page function a script calls. */
    private String function(int index) {
        String script = scripts.get(index);
        // For a script such as x['close'](...), skipping the quote after the first '[' and before
        // the first ']' gives close.
        return script.substring(script.indexOf('[') + 2, script.indexOf(']') - 1);
    }

    /** The arguments a script passes (org.json reads the single-quoted ones too). */
    private JSONArray args(int index) {
        String script = scripts.get(index);
        int open = script.indexOf("](");
        try {
            // The text between the first "](" and the last ')' is wrapped in brackets, so
            // x['event']('s', 'pause') parses to the array ['s', 'pause'].
            return new JSONArray("[" + script.substring(open + 2, script.lastIndexOf(')')) + "]");
        } catch (JSONException e) {
            throw new AssertionError(script, e);
        }
    }
}
