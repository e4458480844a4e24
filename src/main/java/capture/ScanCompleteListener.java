/*
 * Bridges the ML Kit detection task back to the barcode API. When the task finishes, whether it
 * succeeded or failed, the frame and the task go together to Barcode.handleScanResult.
 */
package capture;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

import jp.co.gallarix.hybridapp.appbase.api.barcode.Barcode;

/**
 * Receives one frame's detection result; the frame stays open until then.
 */
public final class ScanCompleteListener implements OnCompleteListener<List<com.google.mlkit.vision.barcode.common.Barcode>> {
    public final Barcode barcode;
    /**
     * Held so that handleScanResult receives the frame together with its result.
     */
    public final ImageProxy imageProxy;

    public ScanCompleteListener(Barcode barcode, ImageProxy imageProxy) {
        this.barcode = barcode;
        this.imageProxy = imageProxy;
    }

    @Override
    public final void onComplete(Task<List<com.google.mlkit.vision.barcode.common.Barcode>> task) {
        Barcode.handleScanResult(barcode, imageProxy, task);
    }
}
