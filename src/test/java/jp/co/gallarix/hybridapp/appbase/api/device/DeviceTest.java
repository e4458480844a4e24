/*
 * Exercises the device API on one activity's window and system services. The display info,
 * brightness, orientation and keep-screen-on calls are each checked through the answer and then on
 * the window or activity they change. Vibration is read back from the shadow vibrator. The beep is
 * run on a registered notification clip until its background task finishes, so that any exception
 * it raised surfaces.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import java.time.Duration;

import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.PageSession;
import jp.dalsafen.app.dalsafen.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** Device, with the plugin vibrator. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void displayInfoBrightnessOrientationAndKeepScreenOnAreSeenOnTheWindow() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("device", "d1", "{}");

        page.invokeApi("d1", "getDisplayInfo", "t1", null);
        // The default configuration is portrait, and preferredOrientation lists two entries.
        JSONObject info = page.success("t1").getJSONObject(0);
        assertEquals("portrait", info.getString("orientation"));
        assertEquals(page.activity.getResources().getDisplayMetrics().widthPixels, info.getInt("width"));
        assertEquals(2, info.getJSONArray("preferredOrientation").length());

        page.invokeApi("d1", "getScreenBrightnessLevel", "t2", null);
        // Before any level has been set, getScreenBrightnessLevel answers 3.
        assertEquals(3, page.error("t2"));
        page.invokeApi("d1", "setScreenBrightnessLevel", "t3", "{\"level\": 150}");
        // Level 150 is answered as 100 and the window gets brightness 1.0, so levels above 100 are
        // capped and 100 means full brightness.
        assertEquals(100, page.success("t3").getInt(0));
        assertEquals(1.0F, page.activity.getWindow().getAttributes().screenBrightness, 0.0F);
        // Once a level is set, the getter returns it: 100.
        page.invokeApi("d1", "getScreenBrightnessLevel", "t4", null);
        assertEquals(100, page.success("t4").getInt(0));
        page.invokeApi("d1", "resetScreenBrightnessLevel", "t5", null);
        page.success("t5");
        // After reset the window brightness is negative, which in Android's window attributes
        // means no override.
        assertTrue(page.activity.getWindow().getAttributes().screenBrightness < 0);
        // A string level is refused with 1.
        page.invokeApi("d1", "setScreenBrightnessLevel", "t6", "{\"level\": \"high\"}");
        assertEquals(1, page.error("t6"));

        page.invokeApi("d1", "setScreenOrientation", "t7", "{\"orientation\": \"landscape\"}");
        assertEquals("landscape", page.success("t7").getString(0));
        // landscape is applied as SENSOR_LANDSCAPE, which lets the sensor pick either landscape
        // side.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.activity.getRequestedOrientation());
        // An unknown orientation name and a missing orientation both answer 1.
        page.invokeApi("d1", "setScreenOrientation", "t8", "{\"orientation\": \"sideways\"}");
        assertEquals(1, page.error("t8"));
        page.invokeApi("d1", "setScreenOrientation", "t9", "{}");
        assertEquals(1, page.error("t9"));

        page.invokeApi("d1", "keepScreenOn", "t10", "{\"on\": true}");
        page.success("t10");
        // The flag is read only after pump, which runs the queued main-thread work once t10 has
        // answered.
        page.pump();
        assertNotEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void vibrateReachesTheVibratorAndBeepPlaysTheNotificationSound() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("device", "d2", "{}");
        // The shadow records the last duration and pattern given to the vibrator service.
        ShadowVibrator vibrator = shadowOf((Vibrator) page.activity.getSystemService(Context.VIBRATOR_SERVICE));

        page.invokeApi("d2", "vibrate", "t1", "{\"milliseconds\": 300}");
        page.success("t1");
        assertEquals(300, vibrator.getMilliseconds());
        page.invokeApi("d2", "vibrate", "t2", "{\"milliseconds\": [200, 100]}");
        page.success("t2");
        // An array becomes a pattern with a leading 0 delay: start at once, vibrate 200 ms, then
        // pause 100 ms.
        assertArrayEquals(new long[] {0, 200, 100}, vibrator.getPattern());
        // A fractional duration is refused with 1.
        page.invokeApi("d2", "vibrate", "t3", "{\"milliseconds\": 1.5}");
        assertEquals(1, page.error("t3"));

        // The host's notification sound, audible: a 300 ms clip for its media player.
        ((AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // MediaInfo(300, 0) registers a 300 ms clip with no preparation delay for the default
        // notification URI, so the media player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page.activity, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        page.invokeApi("d2", "beep", "t4", "{\"times\": 2}");
        page.success("t4");
        Device device = (Device) ApiManager.getInstance().getExecutor(page.sessionId, "d2");
        // beeperTask is the AsyncTask behind the beep. Its ringtone is polled until playing, which
        // proves the sound started.
        Device.BeeperTask beeper = device.beeperTask;
        AppHost.idleUntil(() -> beeper.ringtone.isPlaying());
        // Two plays of 300 ms as the clock runs on; the task then ends without a fault.
        long end = System.currentTimeMillis() + 20000;
        while (beeper.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            // Advancing the main looper by 100 ms lets the clip's playback time run on, and the
            // short real sleep lets the background thread take its next step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // get rethrows any exception the task ended with, so a fault in the background fails the
        // test here.
        beeper.get();
    }
}
