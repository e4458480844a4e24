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
            synchronized (bridge.functionNames) {
                bridge.functionNames.put(pageKey, names);
            }
            bridge.currentSessionId = pageKey;
            ApiManager manager = ApiManager.getInstance();
            synchronized (manager.executors) {
                if (!manager.executors.containsKey(pageKey)) {
                    manager.executors.put(pageKey, new HashMap<>());
                }
            }
            bridge.flushPendingCalls(true);
            // 閉じられたWebViewの通知が保留されていれば送る
            if (bridge.pendingWebViewClosed) {
                String url = bridge.closedWebViewUrl;
                HashMap<String, Object> data;
                if (url != null) {
                    data = new HashMap<>();
                    data.put("url", url);
                } else {
                    data = null;
                }
                bridge.dispatchEvent("webviewclosed", data);
                bridge.pendingWebViewClosed = false;
                bridge.closedWebViewUrl = null;
            }
            // 同じブリッジに紐づく古いセッションを解放する
            synchronized (bridge.sessionBridgeIds) {
                ArrayList<String> staleKeys = new ArrayList<>();
                for (Map.Entry<String, String> entry : bridge.sessionBridgeIds.entrySet()) {
                    if (bridge.bridgeId.equals(entry.getValue())) {
                        staleKeys.add(entry.getKey());
                    }
                }
                for (String staleKey : staleKeys) {
                    ApiManager.getInstance().releaseExecutors(staleKey);
                    bridge.sessionBridgeIds.remove(staleKey);
                }
                bridge.sessionBridgeIds.put(pageKey, bridge.bridgeId);
            }
        }
    }
}
