/*
 * Vibration plugin that chooses its VibratorCompat once, by API level, in onCreate and forwards
 * both vibration calls to it.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.os.Build;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public class VibratorPluginImpl implements IVibratorPlugin
{
    /**
     * Null until onCreate runs. Calling vibrate or vibratePattern before that throws
     * NullPointerException.
     */
    public VibratorCompat compat;

    @Override
    public void onCreate(BaseApplication application)
    {
        // For example, SDK_INT 26 or higher gets VibratorCompat26, and 25 or lower gets the base
        // VibratorCompat.
        this.compat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                      ? new VibratorCompat26(application)
                      : new VibratorCompat(application);
    }

    @Override
    public void onDestroy(BaseApplication application)
    {
    }

    @Override
    public void vibrate(long milliseconds)
    {
        compat.vibrateOneShot(milliseconds);
    }

    @Override
    public void vibratePattern(long[] pattern)
    {
        compat.vibrateWaveform(pattern);
    }
}
