/*
 * Handles the alarm broadcast for one alert. It loads the stored schedule and posts a notification
 * that opens the app's launch activity. It then cancels the alarm and either deletes a one-shot
 * schedule or books the next alarm of a repeating one. The alert_id extra, set by
 * LocalNotificationScheduler.createPendingIntent, is the only link back to the Schedule row.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

public final class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String alertId = intent.getStringExtra("alert_id");
        // A broadcast without alert_id is ignored entirely.
        if (alertId != null) {
            LocalNotificationDatabase localNotificationDatabase = new LocalNotificationDatabase(context);
            LocalNotificationScheduler.ScheduleInfo schedule = localNotificationDatabase.getSchedule(alertId);
            if (schedule != null) {
                // The click intent targets the app's own launch activity by component; without a
                // launch activity, no notification is shown, but the alarm bookkeeping below still
                // runs.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null) {
                    Intent clickIntent = new Intent("NATIVE_NOTIFICATION_CLICK_ACTION");
                    clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Uri uri = schedule.uri;
                    if (uri != null) {
                        // The stored uri rides along as an extra on the click intent, so the
                        // launch activity receives it when the notification is tapped.
                        clickIntent.putExtra("native_notification_click_url", uri);
                    }
                    clickIntent.setComponent(launchIntent.getComponent());
                    // The alert id's hash code is the request code here and the notification id
                    // below, so a later firing of the same alert reuses this PendingIntent and
                    // replaces its earlier notification; FLAG_UPDATE_CURRENT refreshes the extras.
                    int hashCode = alertId.hashCode();
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
                    PendingIntent contentIntent = PendingIntent.getActivity(context, hashCode, clickIntent, flags);
                    NotificationCompat.Builder builder = BaseNotification.getInstance().createNotification(context, schedule.channelId);
                    if (builder != null) {
                        // Without a stored title, the app's label is shown.
                        builder.setContentTitle(schedule.title != null ? schedule.title : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
                        if (schedule.subtitle != null) {
                            builder.setSubText(schedule.subtitle);
                        }
                        Resources resources = context.getResources();
                        int identifier = resources.getIdentifier("ic_notification", "mipmap", context.getPackageName());
                        builder.setContentText(schedule.body);
                        builder.setContentIntent(contentIntent);
                        builder.setWhen(System.currentTimeMillis());
                        // getIdentifier returns 0 when no mipmap named ic_notification exists, and
                        // the small icon is then left unset.
                        if (identifier != 0) {
                            builder.setSmallIcon(identifier);
                        }
                        builder.setAutoCancel(true);
                        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        int notificationId = alertId.hashCode();
                        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
                    }
                }
            }
            // This runs even when no schedule was found, so a stray alarm is still cleared; the
            // row is then read again to decide what comes next.
            LocalNotificationScheduler.cancelAlarm(context, alertId);
            LocalNotificationDatabase database = new LocalNotificationDatabase(context);
            LocalNotificationScheduler.ScheduleInfo remaining = database.getSchedule(alertId);
            if (remaining != null) {
                LocalNotificationScheduler.RepeatInterval scheduledInterval = remaining.repeatInterval;
                if (LocalNotificationScheduler.RepeatInterval.NONE == scheduledInterval) {
                    database.deleteSchedule(alertId);
                } else {
                    // The stored fireDate is passed on unchanged; since it now lies in the past,
                    // scheduleAlarm moves it to the next occurrence.
                    LocalNotificationScheduler.scheduleAlarm(context, alertId, remaining.fireDate, scheduledInterval);
                }
            }
        }
    }
}
