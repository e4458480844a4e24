package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class PageRegisterCallback implements ValueCallback {
    public final ApiBridge bridge;
    public final String eventFunctionName;
    public final String scriptFunctionName;
    public final String loadFunctionName;
    public final String unloadFunctionName;
    public final String resultFunctionName;
    public final String pageKey;

    // 最後の2つの引数は使用されない
    public PageRegisterCallback(ApiBridge bridge, String eventFunctionName, String scriptFunctionName, String loadFunctionName, String unloadFunctionName, String resultFunctionName, String pageKey, String unusedText, int unusedValue) {
        this.bridge = bridge;
        this.eventFunctionName = eventFunctionName;
        this.scriptFunctionName = scriptFunctionName;
        this.loadFunctionName = loadFunctionName;
        this.unloadFunctionName = unloadFunctionName;
        this.resultFunctionName = resultFunctionName;
        this.pageKey = pageKey;
    }

    @Override
    public final void onReceiveValue(Object text) {
        String result = (String) text;
        if (Boolean.parseBoolean(result)) {
            ApiBridge.FunctionNames names = new ApiBridge.FunctionNames(eventFunctionName, scriptFunctionName, loadFunctionName, unloadFunctionName, resultFunctionName);
            synchronized (bridge.functionNamesBySession) {
                bridge.functionNamesBySession.put(pageKey, names);
            }
            bridge.sessionId = pageKey;
            ApiManager manager = ApiManager.getInstance();
            synchronized (manager.executors) {
                if (!manager.executors.containsKey(pageKey)) {
                    manager.executors.put(pageKey, new HashMap<>());
                }
            }
            bridge.flushPendingCalls(true);
            // 閉じられたWebViewの通知が保留されていれば送る
            if (bridge.pendingClose) {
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
                bridge.instanceUrls.put(pageKey, bridge.currentUrl);
            }
        }
    }
}
