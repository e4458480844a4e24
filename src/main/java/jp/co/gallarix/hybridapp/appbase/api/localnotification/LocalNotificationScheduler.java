/*
 * Books and cancels exact alarms for stored notifications, and defines the repeat intervals and
 * schedule records that the database and receiver use. scheduleAlarm turns a stored fire date and
 * interval into the next trigger time and registers a broadcast to LocalNotificationReceiver.
 * cancelAlarm removes that broadcast by rebuilding the same PendingIntent through
 * createPendingIntent. rescheduleAll walks every stored alert, cancelling and then booking each
 * one again, and the receiver calls scheduleAlarm after each firing of a repeating alert.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.Calendar;

final class LocalNotificationScheduler {

    public LocalNotificationScheduler() {
    }

    public static void rescheduleAll(Context context) {
        File databasePath = context.getDatabasePath("api_local_notification.db");
        boolean exists = true;
        // The file is checked first, because opening the helper would create an empty database
        // just to find nothing to reschedule.
        if (databasePath == null || !databasePath.exists()) {
            exists = false;
        }
        if (exists) {
            LocalNotificationDatabase localNotificationDatabase = new LocalNotificationDatabase(context);
            String[] allAlertIds = localNotificationDatabase.getAllAlertIds();
            if (allAlertIds != null) {
                int length = allAlertIds.length;
                int i = 0;
                while (i < length) {
                    String alertId = allAlertIds[i];
                    ScheduleInfo schedule = localNotificationDatabase.getSchedule(alertId);
                    if (schedule != null) {
                        // Cancelling first drops any alarm left over for this id before a fresh
                        // one is booked.
                        cancelAlarm(context, alertId);
                        scheduleAlarm(context, alertId, schedule.fireDate, schedule.repeatInterval);
                    }
                    i++;
                }
            }
        }
    }

    // A repeating alarm whose fire date has passed is moved to its next occurrence.
    public static void scheduleAlarm(Context context, String alertId, long fireDate, RepeatInterval interval) {
        long currentTimeMillis = System.currentTimeMillis();
        long triggerAt = fireDate;
        // A one-shot alert, or one whose fire date is still ahead, is booked at fireDate as given.
        if (RepeatInterval.NONE != interval && currentTimeMillis >= fireDate) {
            if (RepeatInterval.MONTH == interval) {
                Calendar fireCalendar = Calendar.getInstance();
                fireCalendar.setTimeInMillis(fireDate);
                Calendar next = Calendar.getInstance();
                next.setTimeInMillis(currentTimeMillis);
                // This month gets fireDate's day (its last day when it is shorter) and time of
                // day.
                next.set(Calendar.DAY_OF_MONTH, Math.min(fireCalendar.get(Calendar.DAY_OF_MONTH), next.getActualMaximum(Calendar.DAY_OF_MONTH)));
                next.set(Calendar.HOUR_OF_DAY, fireCalendar.get(Calendar.HOUR_OF_DAY));
                next.set(Calendar.MINUTE, fireCalendar.get(Calendar.MINUTE));
                next.set(Calendar.SECOND, fireCalendar.get(Calendar.SECOND));
                next.set(Calendar.MILLISECOND, fireCalendar.get(Calendar.MILLISECOND));
                // Example: fireDate Jan 31 09:00 and now Apr 10 give Apr 30 09:00, because April
                // has 30 days; that is later than now, so it is kept.
                triggerAt = next.getTime().getTime();
                // When that time this month has already passed, the next month is used: with
                // fireDate Jan 31 09:00 and now Apr 30 10:00, the result is May 31 09:00.
                if (triggerAt < currentTimeMillis) {
                    int month = next.get(Calendar.MONTH);
                    int year = next.get(Calendar.YEAR);
                    int nextMonth = month + 1;
                    // Calendar months run from 0 to 11, so December wraps to January of the next
                    // year.
                    if (nextMonth > Calendar.DECEMBER) {
                        year++;
                        nextMonth = Calendar.JANUARY;
                    }
                    // Day 1 first, so the month change cannot roll over; then the day as above.
                    next.set(Calendar.DAY_OF_MONTH, 1);
                    next.set(Calendar.MONTH, nextMonth);
                    next.set(Calendar.YEAR, year);
                    next.set(Calendar.DAY_OF_MONTH, Math.min(fireCalendar.get(Calendar.DAY_OF_MONTH), next.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    triggerAt = next.getTime().getTime();
                }
            } else {
                long period = interval.periodMillis;
                // Gives the first fireDate plus a whole number of periods that lies after now:
                // with a minute interval, fireDate 10:00:00 and now 10:02:05, 125000 % 60000 =
                // 5000, so triggerAt is now + 55000, that is 10:03:00. An exact multiple gives now
                // + period, never now; NONE and MONTH, whose period is 0, never reach this line.
                triggerAt = period - (currentTimeMillis - fireDate) % period + currentTimeMillis;
            }
        }
        Object systemService = context.getSystemService("alarm");
        if (systemService instanceof AlarmManager) {
            AlarmManager alarmManager = (AlarmManager) systemService;
            // From Android S on, without the exact alarm permission nothing is booked and no error
            // is reported; LocalNotification.canScheduleExact shows this state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                return;
            }
            // RTC_WAKEUP: triggerAt is wall clock time and wakes the device, even in idle mode.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, createPendingIntent(context, alertId));
        }
    }

    public static void cancelAlarm(Context context, String alertId) {
        Object service = context.getSystemService("alarm");
        AlarmManager alarmManager = service instanceof AlarmManager ? (AlarmManager) service : null;
        if (alarmManager != null) {
            // The rebuilt PendingIntent matches the booked one because its request code and target
            // are the same, and extras take no part in PendingIntent matching; cancelling it as
            // well keeps it from being reused.
            PendingIntent pendingIntent = createPendingIntent(context, alertId);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public static PendingIntent createPendingIntent(Context context, String alertId) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("alert_id", alertId);
        // The request code is the alert id's hash code, giving each alert id its own broadcast;
        // from Android S on, a mutability flag must be given.
        return PendingIntent.getBroadcast(context, alertId.hashCode(), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * label is the text stored in the interval column; periodMillis is the fixed step
     * scheduleAlarm adds, and it is 0 for NONE and MONTH, which take their own branches there.
     */
    public enum RepeatInterval {
        NONE("none", 0L),
        MINUTE("minute", 60000L),
        HOUR("HOUR", 3600000L),
        DAY("day", 86400000L),
        WEEK("week", 604800000L),
        MONTH("month", 0L);

        public final String label;
        public final long periodMillis;

        RepeatInterval(String label, long periodMillis) {
            this.label = label;
            this.periodMillis = periodMillis;
        }

        /**
         * Labels are matched case-sensitively against exactly the strings the constants carry; any
         * other label throws IllegalArgumentException.
         */
        public static RepeatInterval fromLabel(String label) {
            switch (label) {
                case "minute":
                    return MINUTE;
                case "day":
                    return DAY;
                case "HOUR":
                    return HOUR;
                case "none":
                    return NONE;
                case "week":
                    return WEEK;
                case "month":
                    return MONTH;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * One Schedule row as read by LocalNotificationDatabase.getSchedule; uri is null when the row
     * has none, and title and subtitle may be null as well.
     */
    public static class ScheduleInfo {
        public final String body;
        public final String channelId;
        public final long fireDate;
        public final RepeatInterval repeatInterval;
        public final String subtitle;
        public final String title;
        public final Uri uri;

        public ScheduleInfo(long id, String alertId, String title, String subtitle, String body, String action, Uri uri, long fireDate, int badge, RepeatInterval repeatInterval, String channelId, long created, long updated) {
            this.title = title;
            this.subtitle = subtitle;
            this.body = body;
            this.uri = uri;
            this.fireDate = fireDate;
            this.repeatInterval = repeatInterval;
            this.channelId = channelId;
        }
    }
}
