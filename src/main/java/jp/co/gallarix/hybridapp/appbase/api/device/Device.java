/*
 * Exposes device functions to scripts, such as display info, brightness, beep, vibration and
 * orientation. Each name is backed by a DeviceMethodHandler whose numeric mode selects its branch.
 * The class also owns the state those handlers share: the single running beeper task, plus helpers
 * to cancel it and to drop the window's brightness override. On pause and on shutdown the beep is
 * cancelled and brightness goes back to the system setting.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.view.Window;
import android.view.WindowManager;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Device extends ApiExecutor {

    /**
     * Plays the ringtone repeatCount times, starting each play only after the previous one has
     * stopped, by polling isPlaying every 100 ms. Cancellation is checked before each play and
     * during each wait.
     */
    public static class BeeperTask extends AsyncTask<Void, Void, Void> {
        public final Ringtone ringtone;
        public final int repeatCount;

        public BeeperTask(Ringtone ringtone, int repeatCount) {
            this.ringtone = ringtone;
            this.repeatCount = repeatCount;
        }

        @Override
        public Void doInBackground(Void... params) {
            for (int i = 0; i < repeatCount; ++i) {
                if (isCancelled()) {
                    break;
                }
                ringtone.play();
                // Breaking here leaves only the wait; the outer loop's check then ends the task.
                while (ringtone.isPlaying()) {
                    if (isCancelled()) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {}
                }
            }
            return null;
        }
    }

    /**
     * The current beep, or null when none is running; the beep handler replaces it, and
     * cancelBeeper clears it.
     */
    public BeeperTask beeperTask = null;

    public final void resetWindowBrightness() {
        final Activity activity = (Activity) context;
        final Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting; the attributes are
        // applied on the UI thread.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

        activity.runOnUiThread(() -> window.setAttributes(layoutParams));
    }

    /**
     * The mode numbers here select the branches in DeviceMethodHandler. Modes 0, 2 and 4 go
     * through the no-argument invoke and the others through the object-argument invoke; mode 4 and
     * mode 7 reach their overload's default branch.
     */
    public Device (Context context) {
        super(context);
        this.registerNoArgMethod("getDisplayInfo", new DeviceMethodHandler(this, 0));

        this.registerObjectMethod("keepScreenOn", new DeviceMethodHandler(this, 1));

        this.registerNoArgMethod("getScreenBrightnessLevel", new DeviceMethodHandler(this, 2));
        this.registerObjectMethod("setScreenBrightnessLevel", new DeviceMethodHandler(this, 3));
        this.registerNoArgMethod("resetScreenBrightnessLevel", new DeviceMethodHandler(this, 4));

        this.registerObjectMethod("beep", new DeviceMethodHandler(this, 5));

        this.registerObjectMethod("vibrate", new DeviceMethodHandler(this, 6));
        this.registerObjectMethod("setScreenOrientation", new DeviceMethodHandler(this, 7));
    }

    public final void cancelBeeper() {
        if (beeperTask != null) {
            // cancel(true) interrupts a running task, whose swallowed InterruptedException is
            // followed by the isCancelled check. It does not stop a sound already playing, so
            // callers stop the ringtone first where that matters.
            beeperTask.cancel(true);
            beeperTask = null;
        }
    }

    @Override
    public void shutdown() {
        // The sound being played stops with its task.
        if (beeperTask != null) {
            beeperTask.ringtone.stop();
        }
        cancelBeeper();
        resetWindowBrightness();
    }

    @Override
    public void onPause() {
        // Unlike shutdown, this does not stop the ringtone itself, only its task.
        cancelBeeper();
        resetWindowBrightness();
    }

}
