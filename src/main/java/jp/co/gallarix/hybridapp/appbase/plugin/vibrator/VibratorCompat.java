/*
 * Wraps the system Vibrator service, which is looked up once in the constructor and used for every
 * call.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;
import android.os.Vibrator;

/**
 * Android 7.1 and older: vibrates through the plain Vibrator calls.
 */
class VibratorCompat
{
    public final Vibrator vibrator;

    public VibratorCompat(Context context)
    {
        this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrateOneShot(long milliseconds)
    {
        // vibrate(long) is the pre-API 26 call; from API 26 it is deprecated in favour of
        // VibrationEffect.
        vibrator.vibrate(milliseconds);
    }

    /**
     * Same pattern form as VibratorCompat26: off and on times in ms, starting with a wait.
     */
    public void vibrateWaveform(long[] pattern)
    {
        // 繰り返しなし
        vibrator.vibrate(pattern, -1);
    }
}
