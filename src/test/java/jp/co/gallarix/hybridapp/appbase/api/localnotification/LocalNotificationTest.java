/*
 * Follows a local notification through the alarm manager. The page's schedule call sets an alarm,
 * the alarm sends its broadcast, the notification is posted, and its tap starts an activity.
 * Robolectric's alarm and notification shadows stand in for the device at each step. Every test
 * calls start first, which allows exact alarms and opens the API instance named n that the call
 * and error helpers use. Further tests cover repeating schedules, armed again when they fire and
 * when the application is created again. They also cover bad arguments, denied exact alarms and
 * the settings screen for them.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.api.PageSession;
import jp.dalsafen.app.dalsafen.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications, from the page's schedule call through the alarm to the opened URL. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private PageSession page;
    private AlarmManager alarms;

    /**
     * Exact alarms are allowed before the session starts, so schedule calls are not refused; the
     * bad-arguments test turns them off later to see the refusal.
     */
    private PageSession start() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        page = PageSession.start();
        page.initApi("localnotification", "n", "{}");
        alarms = page.activity.getSystemService(AlarmManager.class);
        return page;
    }

    /**
     * Returns the first argument of the success answer, or null when the answer has none.
     */
    private Object call(String method, String tx, String args) throws Exception {
        page.invokeApi("n", method, tx, args);
        return page.success(tx).opt(0);
    }

    private int error(String method, String tx, String args) throws Exception {
        page.invokeApi("n", method, tx, args);
        return page.error(tx);
    }

    /** The alarm goes off: Android sends its broadcast to the receiver. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // send runs the alarm's PendingIntent, and idling the main looper lets the receiver run
        // before the test looks at notifications.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledAlarmShowsTheNotificationOnItsChannelAndItsTapOpensTheUri() throws Exception {
        start();
        ContentsManager cm = ContentsManager.getInstance();
        // The channel and its group are defined in contents.config.json in the current contents
        // folder, written before anything is scheduled.
        Files.write(new File(cm.currentContentsDir(page.activity), "contents.config.json").toPath(),
                ("{\"notification\": {\"group\": [{\"id\": \"g\", \"name\": \"Group\","
                + " \"channel\": {\"id\": \"news\", \"name\": \"News\"}}]}}").getBytes(StandardCharsets.UTF_8));
        // A fireDate in the past is refused, as the bad-arguments test shows, so this one is a
        // minute ahead.
        long fireDate = System.currentTimeMillis() + 60000;
        assertEquals("a1", call("schedule", "t1", "{\"alertId\": \"a1\", \"alertTitle\": \"Hello\", \"alertSubTitle\": \"Sub\", \"alertBody\": \"Body\","
                + " \"uri\": \"/news.html\", \"fireDate\": " + fireDate + ", \"channelId\": \"news\"}"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The schedule becomes a wakeup alarm on wall-clock time, set exactly at fireDate and
        // allowed to go off while the device is idle.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(fireDate, alarm.triggerAtTime);
        assertTrue(alarm.allowWhileIdle);

        // An alarm can start the app's process without its UI: no config has been read then.
        cm.config = null;
        // With config cleared, the channel name and group asserted below can only come from the
        // receiver reading the config file again.
        fire(alarm);
        NotificationManager manager = page.activity.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("news", notification.getChannelId());
        assertEquals("News", manager.getNotificationChannel("news").getName());
        assertEquals("g", manager.getNotificationChannel("news").getGroup());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Sub", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        // A one-shot schedule is gone once it fired.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Cancelling the fired id answers error 1, so its stored row is gone as well.
        assertEquals(1, error("cancel", "t2", "{\"alertId\": \"a1\"}"));

        // The tap starts the launcher activity, which loads the notification's uri.
        notification.contentIntent.send();
        // The content intent starts the activity from the application, so it is read from the
        // application's shadow.
        Intent started = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals("NATIVE_NOTIFICATION_CLICK_ACTION", started.getAction());
        BaseActivity opened = Robolectric.buildActivity(BaseActivity.class, started).setup().get();
        // The uri /news.html is resolved against the contents root URL, giving the root followed
        // by news.html.
        AppHost.showContents(opened);
        assertEquals(cm.getRootUrl() + "news.html", AppHost.loadedUrl(opened));

        // cancel removes the alarm and the row.
        call("schedule", "t3", "{\"alertId\": \"a2\", \"alertBody\": \"b\", \"fireDate\": " + fireDate + ", \"channelId\": \"news\"}");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        call("cancel", "t4", "{\"alertId\": \"a2\"}");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(1, error("cancel", "t5", "{\"alertId\": \"a2\"}"));
    }

    @Test
    public void repeatingSchedulesAreArmedAgainWhenTheyFireAndWhenTheAppIsCreated() throws Exception {
        start();
        // The sleep below makes the alarm fire after its fireDate, as it would on a device. The
        // next trigger is still exactly fireDate plus 60000 ms, so it follows the schedule, not
        // the moment of firing.
        long fireDate = System.currentTimeMillis() + 1500;
        call("schedule", "t1", "{\"alertId\": \"r\", \"alertBody\": \"b\", \"fireDate\": " + fireDate
                + ", \"repeatInterval\": \"minute\", \"channelId\": \"c\"}");
        // getNextScheduledAlarm removes the alarm from the shadow's list, unlike peek, so after
        // fire only the alarm armed again remains.
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(fireDate, first.triggerAtTime);
        // It goes off at its time and is armed for the next minute.
        Thread.sleep(Math.max(0, fireDate - System.currentTimeMillis()) + 50);
        fire(first);
        assertEquals(fireDate + 60000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // The alarm is lost (as on a reboot); the app's create arms the stored schedule again.
        alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);
        // Calling onTerminate then onCreate runs the application's start again; it reads the
        // stored schedule and arms it at the same next time.
        BaseApplication app = (BaseApplication) page.activity.getApplication();
        app.onTerminate();
        app.onCreate();
        assertEquals(fireDate + 60000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // cancelAll removes both the alarm and the stored row, so cancelling r afterwards answers
        // 1.
        call("cancelAll", "t2", null);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(1, error("cancel", "t3", "{\"alertId\": \"r\"}"));
    }

    @Test
    public void badArgumentsAndDeniedExactAlarmsAnswerErrors() throws Exception {
        start();
        // Each answers error 1: the first has no alertBody, the second has a fireDate long past,
        // and the third has an unknown repeatInterval.
        String[] bad = {
                "{\"channelId\": \"c\"}",
                "{\"alertBody\": \"b\", \"channelId\": \"c\", \"fireDate\": 1000}",
                "{\"alertBody\": \"b\", \"channelId\": \"c\", \"repeatInterval\": \"year\"}",
        };
        for (int i = 0; i < bad.length; ++i) {
            // The argument string is the assertion message, so a failure names the case.
            assertEquals(bad[i], 1, error("schedule", "b" + i, bad[i]));
        }

        // With exact alarms denied, canScheduleExactAlarms answers false, schedule answers 1000
        // and no alarm is set.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(false, call("canScheduleExactAlarms", "t2", null));
        assertEquals(1000, error("schedule", "t3", "{\"alertBody\": \"b\", \"channelId\": \"c\"}"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // The settings screen for exact alarms; the user comes back from it.
        page.invokeApi("n", "showAlarmAndReminderSettings", "t4", null);
        // The settings screen is opened for a result, with the app's package as its data; coming
        // back from it answers success with true.
        Intent settings = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", settings.getAction());
        assertEquals("package:" + page.activity.getPackageName(), settings.getDataString());
        shadowOf(page.activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(true, page.success("t4").get(0));
    }
}
