package jp.co.gallarix.hybridapp.appbase.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannelGroup;
import android.os.Build;

import androidx.annotation.NonNull;

/** This class provides the notification interface for Android 9.0 or later systems. */
@TargetApi(Build.VERSION_CODES.P)
class BaseNotification28 extends BaseNotification26 {
    public BaseNotification28() {
    }

    /**
     * NotificationChannelGroup.setDescription exists only from API 28, so the override lives in
     * this subclass.
     */
    @Override
    public void applyGroupDescription(@NonNull NotificationChannelGroup group,
            @NonNull String description) {
        group.setDescription(description);
    }
}
