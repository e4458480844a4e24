/*
 * Implementation for systems without notification channels: syncChannels does nothing, and
 * createNotification returns a plain builder with no channel set up.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.app.NotificationCompat;

/** This class provides the notification interface for Android 7.1 or older systems. */
class BaseNotification23 extends BaseNotification {
    public BaseNotification23() {
    }

    /** {@inheritDoc} */
    @Override
    public void syncChannels(@NonNull Context context) {
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public NotificationCompat.Builder createNotification(@NonNull Context context,
            @Nullable String channelId) {
        // Without a notification service, null is returned, which is why the base contract marks
        // the result @Nullable.
        if (context.getSystemService(Context.NOTIFICATION_SERVICE) == null) {
            return null;
        }

        // A null channel falls back to "miscellaneous". The ID is only carried on the builder, and
        // no channel is registered here.
        if (channelId == null) {
            channelId = "miscellaneous";
        }
        return new NotificationCompat.Builder(context, channelId);
    }
}
