// Stand-in for ML Kit barcode scanning, which Maven Central does not serve: only what the app calls.
// Decoding is handed to ZXing (com.google.zxing:core); see README "Stand-ins".
package com.google.mlkit.vision.barcode;

/** Makes barcode scanners. */
public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        // Ignores the options in this stub; ML Kit limits the formats it looks for by them.
        return new ZxingBarcodeScanner();
    }
}
