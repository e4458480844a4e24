// Stand-in for ML Kit barcode scanning, which Maven Central does not serve: only what the app calls.
// Decoding is handed to ZXing (com.google.zxing:core); see README "Stand-ins".
package com.google.mlkit.vision.barcode;

/** Scanner options; the defaults read every format. */
public class BarcodeScannerOptions {
    private BarcodeScannerOptions() {
    }

    public static class Builder {
        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}
