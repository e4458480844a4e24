/*
 * Connects CameraX image analysis to the barcode API: every frame CameraX delivers goes, together
 * with the scanner, to Barcode.analyzeFrame.
 */
package capture;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;

import jp.co.gallarix.hybridapp.appbase.api.barcode.Barcode;

/**
 * Hands each analysis frame to the barcode API with its scanner.
 */
public final class BarcodeImageAnalyzer implements ImageAnalysis.Analyzer {
    public final Barcode barcode;
    public final BarcodeScanner scanner;

    public BarcodeImageAnalyzer(Barcode barcode, BarcodeScanner scanner) {
        this.barcode = barcode;
        this.scanner = scanner;
    }

    @Override
    public final void analyze(ImageProxy imageProxy) {
        // The frame is not closed here; analyze only forwards it.
        Barcode.analyzeFrame(barcode, scanner, imageProxy);
    }
}
