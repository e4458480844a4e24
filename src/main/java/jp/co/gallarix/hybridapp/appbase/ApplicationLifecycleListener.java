/*
 * Two callbacks that mark the app moving into the foreground and into the background.
 */
package jp.co.gallarix.hybridapp.appbase;

/**
 * アプリケーションライフサイクルリスナ（インタフェース）
 */
public interface ApplicationLifecycleListener {
    void onEnterForeground();
    void onEnterBackground();
}
