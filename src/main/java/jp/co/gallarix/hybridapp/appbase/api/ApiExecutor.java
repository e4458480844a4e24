/*
 * Base for a native API surface that a WebView page calls: subclasses register named handlers in
 * methods, and execute looks one up by name, picks the handler variant from the argument's JSON
 * type, runs it on executorService and waits for its boolean. A false result, an exception or a
 * missing handler makes execute send error code 4 back through the bridge. attach must run before
 * any call back to the page. invokeScript, fireEvent, fail, dispatchEvent and getWebView all go
 * through bridgeRef, and they return silently, or return null, while it is unset or its bridge has
 * been collected. Script calls use the function names the bridge stored for its current session.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ClientAPIを司るクラス 継承先で各API処理を記述する
 */
public abstract class ApiExecutor {

    public final Context context;

    public final ExecutorService executorService;

    /**
     * Handler table keyed by the name the page calls; registering a name again replaces the
     * earlier entry. Reads in execute and getPermissions rely on the synchronized map alone, while
     * writes also lock it.
     */
    public final Map<String, MethodSpec> methods = Collections.synchronizedMap(new HashMap<String, MethodSpec>());

    /**
     * Held weakly so this executor does not keep the bridge alive; every use re-reads it and stops
     * when it is null.
     */
    public WeakReference<ApiBridge> bridgeRef;

    public String executorName;

    // region ライフサイクルイベント
    public ApiExecutor(Context context) {
        this.context = context;
        // Unbounded pool, so each concurrent execute call may get its own thread.
        this.executorService = Executors.newCachedThreadPool();
    }

    public ApiExecutor(Context context, int maxThreads) {
        this.context = context;
        // At most maxThreads handlers run at once; further submits wait in the queue.
        this.executorService = Executors.newFixedThreadPool(maxThreads);
    }

    public ApiExecutor(Context context, ExecutorService executorService) {
        this.context = context;
        this.executorService = executorService;
    }

    /**
     * Executor生成時にApiBridgeと関連付ける
     *
     * @param bridge       ApiBridge
     * @param sessionId    セッションID
     * @param executorName 実行インスタンスID
     */
    public void attach(ApiBridge bridge, String sessionId, String executorName) {
        // executorName is sent as the third argument of every page function call, so the page can
        // route replies to this instance.
        this.bridgeRef = new WeakReference<>(bridge);
        this.executorName = executorName;
    }

    /**
     * 実行エンジン終了時
     */
    public void shutdown() {
        // Stops accepting tasks: later execute calls get RejectedExecutionException from submit
        // and answer with the error callback. Handlers already running are not interrupted.
        executorService.shutdown();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    // endregion

    // region 登録
    public void registerNoArgMethod(String methodName, NoArgMethod noArgMethod) {
        synchronized (methods) {
            methods.put(methodName, new MethodSpec(noArgMethod));
        }
    }

    public void registerObjectMethod(String methodName, ObjectArgsMethod objectArgsMethod) {
        synchronized (methods) {
            methods.put(methodName, new MethodSpec(null, objectArgsMethod, null, null));
        }
    }

    public void registerObjectMethodWithPermissions(String methodName, ObjectArgsMethod objectArgsMethod, String[] permissions) {

        synchronized (methods) {
            // Only the object-argument variant is set; getPermissions returns the array as given,
            // and null means none declared.
            methods.put(methodName, new MethodSpec(null, objectArgsMethod, null, permissions));
        }
    }

    // endregion

    // region 各種スレッドでのJavaScriptメソッド呼び出し

    /**
     * 結果が返ってくるタイプのスクリプトの呼び出し
     *
     * @param methodName スクリプトのメソッド名
     * @param args       パラメータ
     */
    public void invokeScript(String methodName, Object... args) {
        if (bridgeRef == null) {
            return;
        }
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) {
            return;
        }
        // The dispatcher's onResult ignores the value, so whatever the page function returns is
        // discarded.
        ApiBridge.CallbackResult resultHandler = new CallbackDispatcher(methodName);
        String sessionId = bridge.sessionId;
        // Nothing is sent until PageRegisterCallback has stored function names for the bridge's
        // session.
        if (sessionId != null) {
            ApiBridge.FunctionNames names = bridge.functionNamesBySession.get(sessionId);
            if (names != null) {
                // The page's second function (initName) runs page methods that native code calls.
                StringBuilder script = new StringBuilder(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'",
                        names.initName, bridge.sessionId, executorName, methodName));
                // Each argument is appended as its JSON text after the three fixed strings, so the
                // page function receives session, executor name, method name, then the arguments
                // in order. A null args array adds nothing.
                if (args != null) {
                    for (Object arg : args) {
                        script.append(String.format(", %s", JSONUtilities.toJsonString(arg)));
                    }
                }
                script.append(");");
                bridge.evaluateJs(script.toString(), new JsResultCallback(resultHandler));
            }
        }
    }

    /**
     * イベントを１つのページに対してコールバック
     *
     * @param callbackId コールバックID
     * @param args      パラメータ
     */
    public void fireEvent(String callbackId, Object... args) {
        if (bridgeRef == null) {
            return;
        }
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) {
            return;
        }
        String sessionId = bridge.sessionId;
        if (sessionId != null) {
            ApiBridge.FunctionNames names = bridge.functionNamesBySession.get(sessionId);
            if (names != null) {
                // The page's fourth function (closeName) receives the success of a call.
                StringBuilder script = new StringBuilder(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'",
                        names.closeName, bridge.sessionId, executorName, callbackId));
                if (args != null) {
                    for (Object arg : args) {
                        script.append(String.format(", %s", JSONUtilities.toJsonString(arg)));
                    }
                }
                // No result callback is given: the success is delivered to the page without
                // waiting for an answer.
                bridge.evaluateJs(script.append(");").toString(), null);
            }
        }
    }

    // endregion

    // region 逆方向の呼び出し
    public void failWithCode(String callbackId, int errorCode) {
        // Shortcut for an error that has only a code and no second value.
        fail(callbackId, new ApiError(errorCode, null));
    }

    public void fail(String callbackId, ApiError error) {
        if (bridgeRef == null) {
            return;
        }
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) {
            return;
        }
        // Delivery is left to the bridge, which is given this executor so it can tell which
        // instance the error comes from.
        bridge.sendErrorCallback(this, callbackId, error);
    }

    public void dispatchEvent(String eventType, Map<String, Object> data) {
        if (bridgeRef == null) {
            return;
        }
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) {
            return;
        }
        bridge.dispatchEvent(eventType, data);
    }

    /**
     * マニフェストで要求されているパーミッションかを調べます。
     *
     * @param permission パーミッション名
     * @return 要求されている場合はtrue
     */
    public boolean hasPermission(String permission) {
        try {
            // Reads only the permissions requested in this app's manifest, not whether they are
            // currently granted.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo == null || packageInfo.requestedPermissions == null) {
                return false;
            }
            for (String requestedPermission : packageInfo.requestedPermissions) {
                if (requestedPermission.equals(permission)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // 自分自身しか取得していないので、ここには記述しない
        }
        // Reached when no entry matches or the package lookup failed.
        return false;
    }

    public WebView getWebView() {
        if (bridgeRef == null) {
            return null;
        }
        ApiBridge bridge = bridgeRef.get();
        return bridge != null ? bridge.webView : null;
    }

    // endregion

    // region 同方向の呼び出し
    public void execute(String methodName, String callbackId, Object args) {

        Callable<Boolean> task = null;

        // The variant follows the runtime type of args: a JSONObject needs objectArgsMethod, a
        // JSONArray needs arrayArgsMethod, and anything else, including null, needs noArgMethod. A
        // name registered with registerObjectMethod but called with null args leaves task null and
        // ends in the error callback.
        MethodSpec methodSpec = methods.get(methodName);
        if (methodSpec != null) {
            if (args instanceof JSONObject) {
                if (methodSpec.objectArgsMethod != null) {
                    task = new ArgsMethodTask(methodSpec, callbackId, args, 0);
                }
            } else if (args instanceof JSONArray) {
                if (methodSpec.arrayArgsMethod != null) {
                    task = new ArgsMethodTask(methodSpec, callbackId, args, 1);
                }
            } else {
                if (methodSpec.noArgMethod != null) {
                    task = new NoArgMethodTask(methodSpec, callbackId);
                }
            }
        }

        if (task != null) {
            try {
                // Submits the task and then blocks the calling thread until the handler returns,
                // so execute finishes only after the handler does. A true result ends here; false
                // falls through to the error.
                Future<Boolean> result = executorService.submit(task);
                if (result.get()) {
                    return;
                }
            } catch (InterruptedException | ExecutionException | RejectedExecutionException exception) {
            }
        }

        // 実行できなかった場合はエラーを返す
        if (bridgeRef == null) {
            return;
        }
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) {
            return;
        }
        // Reached for an unknown name, a missing variant, a false result, an interrupted wait, a
        // handler exception or a rejected submit, and all of these send error code 4.
        bridge.sendErrorCallback(this, callbackId, new ApiError(4, null));
    }

    public String[] getPermissions(String methodName) {
        MethodSpec methodSpec = methods.get(methodName);
        // Null both for an unknown name and for a method registered without permissions.
        return methodSpec != null ? methodSpec.permissions : null;
    }

    /**
     * Answer to an activity launch: onResult on success with the returned intent, onFailure with
     * the result code otherwise, where CallbackDispatcher passes a null exception.
     */
    public interface ActivityResultCallback {

        void onResult(Intent intent);

        void onFailure(int resultCode, Exception exception);
    }

    public interface RequestPermissionResultCallback {

        void onResult(Map<String, Boolean> resultMap);
    }

    public interface CallbackResult<T> extends ApiBridge.CallbackResult<T> {
    }

    /**
     * Holds up to three handler variants for one name plus its permissions; execute uses whichever
     * variant matches the argument type.
     */
    public static class MethodSpec {

        public final NoArgMethod noArgMethod;
        public final ObjectArgsMethod objectArgsMethod;
        public final ArrayArgsMethod arrayArgsMethod;
        public final String[] permissions;

        public MethodSpec(NoArgMethod noArg) {
            this.noArgMethod = noArg;
            this.objectArgsMethod = null;
            this.arrayArgsMethod = null;
            this.permissions = null;
        }

        public MethodSpec(NoArgMethod noArg, ObjectArgsMethod objectArgsMethod, ArrayArgsMethod arrayArgsMethod, String[] permissions) {
            this.noArgMethod = noArg;
            this.objectArgsMethod = objectArgsMethod;
            this.arrayArgsMethod = arrayArgsMethod;
            this.permissions = permissions;
        }
    }

    @FunctionalInterface
    public interface NoArgMethod {

        boolean invoke(String callbackId);
    }

    @FunctionalInterface
    public interface ObjectArgsMethod {

        boolean invoke(String callbackId, JSONObject args);
    }

    @FunctionalInterface
    public interface ArrayArgsMethod {

        boolean invoke(String callbackId, JSONArray args);
    }
    // endregion

}
