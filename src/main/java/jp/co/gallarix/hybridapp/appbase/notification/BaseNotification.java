/*
 * Picks one notification implementation per process by SDK level and shares it as a singleton
 * through getInstance. The nested holder's static initializer runs on first access, choosing
 * BaseNotification28 on API 28 and up, BaseNotification26 on 26–27, and BaseNotification23 below
 * that.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.app.NotificationCompat;

/** Provides the methods to manage system notifications. */
public abstract class BaseNotification {
    public static final class InstanceHolder {
        public static final BaseNotification instance;

        static {
            // P is tested before O because any API 28 device also passes the O test. With the
            // order reversed, BaseNotification28 would never be chosen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                instance = new BaseNotification28();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                instance = new BaseNotification26();
            } else {
                instance = new BaseNotification23();
            }
        }
    }

    @NonNull
    public static BaseNotification getInstance() {
        return InstanceHolder.instance;
    }

    /** Synchronizes the state of notification channels. */
    public abstract void syncChannels(@NonNull Context context);

    /** Creates a notification builder for the specified channel ID. */
    @Nullable
    public abstract NotificationCompat.Builder createNotification(@NonNull Context context,
            @Nullable String channelId);
}
