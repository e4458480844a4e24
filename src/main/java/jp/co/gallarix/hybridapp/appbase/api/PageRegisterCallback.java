/*
 * Completes a page's registration when the WebView returns the result of the registration script.
 * On a true result it records the page's five function names for the session, makes that session
 * current on the bridge, creates the session's executor map in ApiManager and releases queued
 * calls. It then sends any held-back webviewclosed event and frees older sessions recorded for the
 * same URL. Any other result changes nothing.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class PageRegisterCallback implements ValueCallback {
    public final ApiBridge bridge;
    public final String startFunctionName;
    public final String initFunctionName;
    public final String errorFunctionName;
    public final String closeFunctionName;
    public final String eventFunctionName;
    public final String sessionId;

    // 最後の2つの引数は使用されない
    public PageRegisterCallback(ApiBridge bridge, String startFunctionName, String initFunctionName, String errorFunctionName, String closeFunctionName, String eventFunctionName, String sessionId, String apiVersion, int pageType) {
        this.bridge = bridge;
        this.startFunctionName = startFunctionName;
        this.initFunctionName = initFunctionName;
        this.errorFunctionName = errorFunctionName;
        this.closeFunctionName = closeFunctionName;
        this.eventFunctionName = eventFunctionName;
        this.sessionId = sessionId;
    }

    @Override
    public final void onReceiveValue(Object text) {
        String result = (String) text;
        // Boolean.parseBoolean is true only for the text true in any letter case; null or any
        // other text skips registration.
        if (Boolean.parseBoolean(result)) {
            ApiBridge.FunctionNames names = new ApiBridge.FunctionNames(startFunctionName, initFunctionName, errorFunctionName, closeFunctionName, eventFunctionName);
            synchronized (bridge.functionNamesBySession) {
                bridge.functionNamesBySession.put(sessionId, names);
            }
            // Set after the names are stored, since invokeScript and fireEvent look the names up
            // by this session ID.
            bridge.sessionId = sessionId;
            ApiManager manager = ApiManager.getInstance();
            // The map must exist before executors can be cached, because ApiManager.obtainExecutor
            // only stores into an existing session map. An existing map is kept along with its
            // executors.
            synchronized (manager.executors) {
                if (!manager.executors.containsKey(sessionId)) {
                    manager.executors.put(sessionId, new HashMap<>());
                }
            }
            // Runs once names, session and map are in place, so queued calls can reach their
            // executors and the page.
            bridge.flushPendingCalls(true);
            // 閉じられたWebViewの通知が保留されていれば送る
            if (bridge.pendingClose) {
                // The event carries a url key only when a URL was held; otherwise data is null.
                String url = bridge.pendingUrl;
                HashMap<String, Object> data;
                if (url != null) {
                    data = new HashMap<>();
                    data.put("url", url);
                } else {
                    data = null;
                }
                bridge.dispatchEvent("webviewclosed", data);
                bridge.pendingClose = false;
                bridge.pendingUrl = null;
            }
            // 同じブリッジに紐づく古いセッションを解放する
            synchronized (bridge.instanceUrls) {
                // Every session previously recorded under the bridge's current URL has its
                // executors shut down and its entry removed, and the new session is then recorded
                // under that URL. Keys are collected first because removing entries while
                // iterating the entry set could throw ConcurrentModificationException.
                ArrayList<String> staleKeys = new ArrayList<>();
                for (Map.Entry<String, String> entry : bridge.instanceUrls.entrySet()) {
                    if (bridge.currentUrl.equals(entry.getValue())) {
                        staleKeys.add(entry.getKey());
                    }
                }
                for (String staleKey : staleKeys) {
                    ApiManager.getInstance().releaseExecutors(staleKey);
                    bridge.instanceUrls.remove(staleKey);
                }
                bridge.instanceUrls.put(sessionId, bridge.currentUrl);
            }
        }
    }
}
