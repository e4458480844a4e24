/*
 * Runnable that only releases the barcode camera and views on the UI thread; unlike
 * BarcodeStopTask, it answers no call.
 */
package capture;

import jp.co.gallarix.hybridapp.appbase.api.barcode.Barcode;

/**
 * Releases the barcode API's camera and views; runs on the UI thread.
 */
public final class ReleaseCameraTask implements Runnable {
    public final Barcode barcode;

    public ReleaseCameraTask(Barcode barcode) {
        this.barcode = barcode;
    }

    @Override
    public final void run() {
        barcode.releaseCamera();
    }
}
