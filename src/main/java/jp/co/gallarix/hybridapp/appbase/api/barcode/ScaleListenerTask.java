/*
 * Runnable that takes a scale factor but keeps it nowhere and does nothing when run.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

public final class ScaleListenerTask implements Runnable {
    public ScaleListenerTask(float scaleFactor) {
    }

    @Override
    public final void run() {
    }
}
