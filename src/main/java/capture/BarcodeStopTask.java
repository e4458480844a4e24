/*
 * Runnable posted to the UI thread for the stopScan call.
 */
package capture;

import jp.co.gallarix.hybridapp.appbase.api.barcode.Barcode;

/**
 * stopScan on the UI thread: releases the camera and views, then answers success.
 */
public final class BarcodeStopTask implements Runnable {
    public final Barcode barcode;
    public final String callbackId;

    public BarcodeStopTask(Barcode barcode, String callbackId) {
        this.barcode = barcode;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        // The camera is released before success is answered, so the page hears of the stop only
        // after it has happened.
        barcode.releaseCamera();
        barcode.fireEvent(callbackId);
    }
}
