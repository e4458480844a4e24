package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Reports true for any result, whatever its intent holds. Any failure reports false.
 */
class LocalNotification$1 implements ApiExecutor.ActivityResultCallback {
    public final String callbackId;
    public final LocalNotification owner;

    @Override
    public void onResult(Intent intent) {
        this.owner.fireEvent(this.callbackId, Boolean.TRUE);
    }

    @Override
    public void onFailure(int i, Exception exception) {
        this.owner.fireEvent(this.callbackId, Boolean.FALSE);
    }

    public LocalNotification$1(LocalNotification owner, String callbackId) {
        this.owner = owner;
        this.callbackId = callbackId;
    }
}
