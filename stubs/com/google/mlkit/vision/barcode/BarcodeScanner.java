// Stand-in for ML Kit barcode scanning, which Maven Central does not serve: only what the app calls.
// Decoding is handed to ZXing (com.google.zxing:core); see README "Stand-ins".
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/** Finds the barcodes in images. */
public interface BarcodeScanner {
    /** The barcodes in the image, upright coordinates; an empty list when there are none. */
    Task<List<Barcode>> process(InputImage image);
}
