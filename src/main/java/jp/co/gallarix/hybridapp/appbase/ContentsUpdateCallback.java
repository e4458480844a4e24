/*
 * Callback for the end of a contents update, which gets either onSuccess or onFailure.
 */
package jp.co.gallarix.hybridapp.appbase;

/**
 * Told when ContentsManager.startUpdate has finished installing contents.
 */
public interface ContentsUpdateCallback {
    void onSuccess();

    void onFailure();
}
