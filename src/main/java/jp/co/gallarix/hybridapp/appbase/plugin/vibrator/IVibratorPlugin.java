/*
 * Plugin contract for vibration: either a single pulse lasting the given milliseconds, or a timing
 * pattern that is played once.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

public interface IVibratorPlugin extends IPluginBase
{
    /**
     * バイブレーションの実行
     */
    void vibrate(long milliseconds);

    /**
     * バイブレーションパターンの実行
     */
    void vibratePattern(long[] pattern);
}
