/*
 * Binds the back camera for barcode scanning once the camera provider future completes. It stores
 * the provider and the bound camera on the shared Barcode object, where a non-null camera marks a
 * running session for BarcodeMethod. Preview frames go to barcode.previewView, and analysis frames
 * go to BarcodeImageAnalyzer on the given executor. After binding it starts a centred focus,
 * installs the optional pinch and tap gestures and fires the success callback. A failed or
 * interrupted provider future instead releases the camera and fails the callback.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.content.Context;
import android.graphics.PointF;
import android.util.Size;
import android.view.ScaleGestureDetector;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.view.GestureDetectorCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import capture.BarcodeImageAnalyzer;

public final class BarcodeStartTask implements Runnable {

    public final Barcode barcode;
    public final ListenableFuture<ProcessCameraProvider> cameraFuture;
    public final Executor executor;
    public final Context context;
    public final boolean pinchToZoom;
    public final boolean tapToFocus;
    public final String callbackId;

    public BarcodeStartTask(Barcode barcode, ListenableFuture<ProcessCameraProvider> cameraFuture, Executor executor,
                            Context context, boolean pinchToZoom, boolean tapToFocus,
                            String callbackId) {
        this.barcode = barcode;
        this.cameraFuture = cameraFuture;
        this.executor = executor;
        this.context = context;
        this.pinchToZoom = pinchToZoom;
        this.tapToFocus = tapToFocus;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        try {
            // get blocks until the provider future completes; an ExecutionException or
            // InterruptedException goes to the catch at the end.
            barcode.cameraProvider = cameraFuture.get();
            Preview preview = new Preview.Builder()
                    .build();
            CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
            preview.setSurfaceProvider(barcode.previewView.getSurfaceProvider());
            preview.setTargetRotation(barcode.previewView.getDisplay().getRotation());

            BarcodeScanner barcodeScanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().build());

            ImageAnalysis.Builder imageAnalysisBuilder = new ImageAnalysis.Builder();
            // Keeping only the latest frame drops frames that arrive while the analyzer is still
            // busy, so analysis never queues up behind the camera.
            imageAnalysisBuilder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
            // The target resolution is only a request; CameraX picks the nearest size the camera
            // supports.
            imageAnalysisBuilder.setTargetResolution(new Size(1920, 1920));
            ImageAnalysis imageAnalysis = imageAnalysisBuilder.build();
            imageAnalysis.setAnalyzer(executor, new BarcodeImageAnalyzer(barcode, barcodeScanner));

            UseCaseGroup.Builder useCases = new UseCaseGroup.Builder();
            useCases.addUseCase(preview);
            useCases.addUseCase(imageAnalysis);

            // The group has no view port when the preview view has none.
            if (barcode.previewView.getViewPort() != null) {
                useCases.setViewPort(barcode.previewView.getViewPort());
            }
            // The context is cast to LifecycleOwner. Any other context throws ClassCastException,
            // which the catch below does not handle.
            barcode.camera = barcode.cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector,
                    useCases.build());
            // With a 1x1 metering point factory, (0.5, 0.5) is the middle of the preview, and size
            // 0.15 meters an area about 15% of the frame's width and height.
            PointF centerPointF = new PointF(0.5f, 0.5f);
            float centerX = centerPointF.x;
            float centerY = centerPointF.y;
            float width = 0.15f;
            FocusMeteringAction action = new FocusMeteringAction.Builder(
                    new SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(centerX, centerY, width)).build();
            // APPLY_TASK does nothing, so the focus result is not examined.
            barcode.camera.getCameraControl().startFocusAndMetering(action).addListener(CallbackTask.APPLY_TASK, executor);

            ScaleGestureDetector scaleGestureDetector = null;
            if (pinchToZoom) {
                // Each scale step multiplies the zoom ratio by its scale factor.
                scaleGestureDetector = new ScaleGestureDetector(context, new Barcode.PinchZoomListener(barcode, executor));
            }

            GestureDetectorCompat gestureDetector = null;
            if (tapToFocus) {
                // A tap focuses at the tapped point of the preview.
                gestureDetector = new GestureDetectorCompat(context, new Barcode.TapFocusListener(barcode, executor));
            }

            // The touch listener is installed even when both gestures are off, in which case it
            // receives two null detectors.
            barcode.previewView.setOnTouchListener(new ScaleTouchListener(scaleGestureDetector, gestureDetector));

            // Success is reported only after the camera is bound and focus has been requested.
            barcode.fireEvent(callbackId);

        } catch (ExecutionException | InterruptedException e) {
            // On failure the camera is released before the error callback, which carries no
            // ApiError.
            barcode.releaseCamera();
            barcode.fail(callbackId, null);
        }
    }

}
