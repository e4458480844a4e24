/*
 * Android 8.0 and later variant that plays vibrations as VibrationEffect objects on the vibrator
 * that the VibratorCompat constructor sets up.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;

/**
 * Android8.0以上
 */
@TargetApi(Build.VERSION_CODES.O)
class VibratorCompat26 extends VibratorCompat
{
    /**
     * コンストラクタ
     */
    public VibratorCompat26(Context context)
    {
        super(context);
    }

    @Override
    public void vibrateOneShot(long milliseconds)
    {
        // createOneShot rejects a duration of zero or less. DEFAULT_AMPLITUDE leaves the strength
        // to the device.
        final VibrationEffect effect = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
        vibrator.vibrate(effect);
    }

    /**
     * Timings alternate off and on, starting with off. For example, {0, 200, 100, 200} buzzes for
     * 200 ms twice with a 100 ms gap between.
     */
    @Override
    public void vibrateWaveform(long[] pattern)
    {
        // 繰り返しなし
        final VibrationEffect effect = VibrationEffect.createWaveform(pattern, -1);
        vibrator.vibrate(effect);
    }
}
