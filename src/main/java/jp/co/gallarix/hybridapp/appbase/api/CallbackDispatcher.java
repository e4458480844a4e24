/*
 * One class serves as a script-result callback, an activity-result handler and a permission-result
 * handler. kind records which constructor made the instance and payload holds the matching object.
 * Each entry point casts payload to the type it expects, so an instance must only be handed to the
 * route its kind fits.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;

import androidx.activity.result.ActivityResult;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;

public final class CallbackDispatcher implements ApiBridge.CallbackResult, ContentsFragment.OnActivityResultHandler, ContentsFragment.OnRequestPermissionsResultHandler {
    /**
     * 0 for a method name, 1 for an ApiBridge, 2 for a permission callback, 3 for an
     * activity-result callback.
     */
    public final int kind;
    public final Object payload;


    public CallbackDispatcher(String name) {
        kind = 0;
        payload = name;
    }

    public CallbackDispatcher(ApiBridge bridge) {
        kind = 1;
        payload = bridge;
    }

    public CallbackDispatcher(ApiExecutor.RequestPermissionResultCallback callback) {
        kind = 2;
        payload = callback;
    }

    public CallbackDispatcher(ApiExecutor.ActivityResultCallback callback) {
        kind = 3;
        payload = callback;
    }

    @Override
    public void onResult(Object result) {
        // スクリプトの実行結果は使用しない
    }

    @Override
    public void onActivityResult(ActivityResult activityResult) {
        ApiExecutor.ActivityResultCallback callback = (ApiExecutor.ActivityResultCallback)payload;
        int resultCode = activityResult.getResultCode();
        // Only RESULT_OK counts as success; any other code, such as RESULT_CANCELED, goes to
        // onFailure with no exception.
        if(resultCode == Activity.RESULT_OK) {
            callback.onResult(activityResult.getData());
        } else {
            callback.onFailure(resultCode, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(Map resultMap) {
        // Kind 1 resumes the bridge's queued calls with false; any other kind is treated as a
        // permission callback and skipped when it is null.
        switch(kind) {
            case 1:
                ((ApiBridge)payload).flushPendingCalls(false);
                return;
            default:
                ApiExecutor.RequestPermissionResultCallback callback = (ApiExecutor.RequestPermissionResultCallback)payload;
                if(callback != null) {
                    callback.onResult(resultMap);
                }
                return;
        }
    }
}
