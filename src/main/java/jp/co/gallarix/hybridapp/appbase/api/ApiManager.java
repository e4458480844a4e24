/*
 * Process-wide registry that creates and caches one ApiExecutor per session and executor name.
 * Executor classes come from the static classSpecs map, keyed by class name. obtainExecutor builds
 * an executor through its public Context constructor, attaches it to the bridge and stores it in
 * the session's map, which PageRegisterCallback creates when a page registers. releaseExecutors
 * shuts down and drops every executor of a session, and getExecutor reads without creating.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

/**
 * ClientAPIを管理するクラス
 */
public class ApiManager {

    /**
     * 登録されたクラスを保持
     */
    public static final Map<String, ApiClassSpec> classSpecs = new HashMap<>();

    /**
     * ページ毎に作成された実行インスタンスを保持
     */
    public final Map<String, Map<String, ApiExecutor>> executors = Collections.synchronizedMap(new HashMap<String, Map<String, ApiExecutor>>());

    /**
     * アプリケーションインスタンス
     */
    public WeakReference<BaseApplication> application;

    /**
     * A nested holder, so INSTANCE is built by class initialization on the first getInstance call,
     * which the JVM makes thread-safe.
     */
    public static final class InstanceHolder {
        public static final ApiManager INSTANCE = new ApiManager();
    }

    /**
     * シングルトンインスタンス取得
     *
     * @return ApiManagerのインスタンス
     */
    public static ApiManager getInstance() {
        return ApiManager.InstanceHolder.INSTANCE;
    }

    public ApiManager() {
    }

    /**
     * 指定のセッションID、クラス名、実行インスタンスIDからExecutorを取得します。Executorインスタンスが見つからなかった場合、 新しいインスタンスを作成します。
     *
     * @param context      コンテキスト
     * @param bridge       ApiBridge
     * @param sessionId    セッションID
     * @param className    登録されたクラス名
     * @param executorName 実行インスタンスID
     * @return Executorインスタンス
     */
    public ApiExecutor obtainExecutor(Context context, ApiBridge bridge, String sessionId, String className, String executorName) {

        // Fast path that reuses an executor already stored for this session and name.
        synchronized (executors) {
            Map<String, ApiExecutor> executorMap = executors.get(sessionId);
            if (executorMap != null && executorMap.containsKey(executorName)) {
                return executorMap.get(executorName);
            }
        }

        // An unknown class name yields null and creates nothing.
        ApiClassSpec classSpec = classSpecs.get(className);
        if (classSpec == null) {
            return null;
        }

        ApiExecutor executor = null;
        Class<? extends ApiExecutor> clazz = classSpec.executorClass;
        try {
            // getConstructor finds only a public constructor taking exactly a Context; a subclass
            // without one throws NoSuchMethodException and null is returned.
            executor = clazz.getConstructor(Context.class).newInstance(context);

            executor.attach(bridge, sessionId, executorName);
            synchronized (executors) {
                Map<String, ApiExecutor> executorMap = executors.get(sessionId);
                // Without a session map the new executor is returned but not stored, so the next
                // call for the same names builds another.
                if (executorMap != null) {
                    // Another thread may have put its instance meanwhile; that one is kept.
                    ApiExecutor existing = executorMap.get(executorName);
                    if (existing != null) {
                        executor.shutdown();
                        return existing;
                    }
                    executorMap.put(executorName, executor);
                }
            }

        } catch (NoSuchMethodException  | IllegalAccessException | InstantiationException | InvocationTargetException ignore) {
        }

        // Null when construction failed, since the caught reflection exceptions are dropped.
        return executor;
    }

    /**
     * セッションIDに関連するExecutor群を開放します。
     *
     * @param sessionId セッションID
     */
    public void releaseExecutors(String sessionId) {
        // Each executor's pool is shut down before the session entry is removed, all under the map
        // lock so obtainExecutor cannot store into it meanwhile.
        synchronized (executors) {
            Map<String, ApiExecutor> executorMap = executors.get(sessionId);
            if (executorMap != null) {
                for (ApiExecutor exec : executorMap.values()) {
                    exec.shutdown();
                }
                executors.remove(sessionId);
            }
        }
    }

    public ApiExecutor getExecutor(String sessionId, String execName) {
        synchronized (executors) {
            Map<String, ApiExecutor> executorMap = executors.get(sessionId);
            if (executorMap != null) {
                return executorMap.get(execName);
            }
            return null;
        }
    }
}
