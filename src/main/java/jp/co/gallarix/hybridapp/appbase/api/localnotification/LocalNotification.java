/*
 * Exposes local notification calls to the API layer and holds the AlarmManager they share. The
 * constructor registers seven names, each bound to a LocalNotificationHandler built with this
 * instance and its own mode. rescheduleAll restores every stored alarm through
 * LocalNotificationScheduler. ExactAlarmSettingsCallback answers a pending callbackId when the
 * exact alarm settings screen returns.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class LocalNotification extends ApiExecutor {
    /**
     * Null when the system service is not an AlarmManager; canScheduleExact checks for that before
     * using it.
     */
    public final AlarmManager alarmManager;

    // Re-registers stored alarms, reading from device protected storage when the app runs in it.
    public static void rescheduleAll(BaseApplication baseApplication) {
        Context applicationContext;
        // Before Android N there is no device protected storage, so the plain application context
        // is used; the chosen context decides which storage the database file is looked up in.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !baseApplication.isDeviceProtectedStorage()) {
            applicationContext = baseApplication;
        } else {
            applicationContext = baseApplication.createDeviceProtectedStorageContext();
        }
        LocalNotificationScheduler.rescheduleAll(applicationContext);
    }

    public LocalNotification(Context context) {
        super(context);
        Object systemService = this.context.getSystemService("alarm");
        this.alarmManager = systemService instanceof AlarmManager ? (AlarmManager) systemService : null;
        // The mode numbers here must match the cases in LocalNotificationHandler.
        registerNoArgMethod("canScheduleExactAlarms", new LocalNotificationHandler(this, 0));
        registerNoArgMethod("showAlarmAndReminderSettings", new LocalNotificationHandler(this, 1));
        registerObjectMethod("schedule", new LocalNotificationHandler(this, 2));
        registerObjectMethod("cancel", new LocalNotificationHandler(this, 3));
        registerNoArgMethod("cancelAll", new LocalNotificationHandler(this, 4));
        registerNoArgMethod("getBadgeNumber", new LocalNotificationHandler(this, 5));
        registerObjectMethod("setBadgeNumber", new LocalNotificationHandler(this, 6));
    }

    public final boolean canScheduleExact() {
        // Below Android S, exact alarms need no permission, so this is true; from S on, the
        // AlarmManager is asked, and the result is false when there is none.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (alarmManager != null && alarmManager.canScheduleExactAlarms());
    }

    static final class ExactAlarmSettingsCallback implements ApiExecutor.ActivityResultCallback {
        public final String callbackId;
        public final LocalNotification owner;

        @Override
        public void onResult(Intent intent) {
            // TRUE only means the settings activity returned a result, not that the permission was
            // granted; onFailure reports FALSE.
            this.owner.fireEvent(this.callbackId, Boolean.TRUE);
        }

        @Override
        public void onFailure(int resultCode, Exception exception) {
            this.owner.fireEvent(this.callbackId, Boolean.FALSE);
        }

        public ExactAlarmSettingsCallback(LocalNotification owner, String callbackId) {
            this.owner = owner;
            this.callbackId = callbackId;
        }
    }
}
