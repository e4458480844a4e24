package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.content.Context;
import android.graphics.PointF;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.camera.core.h_2;
import androidx.camera.core.impl.n_2;
import androidx.camera.core.impl.q_2;
import androidx.camera.core.s_2;
import androidx.camera.core.w_2;
import androidx.lifecycle.i_2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import capture.BarcodeImageAnalyzer;

import w.d1_2;
import w.f1_2;
import w.k_2;
import w.m_2;
import w.t0_2;
import w.z_2;

import x.j0_2;

/**
 * Binds a preview and a frame-analysis use case to the camera once the provider future completes,
 * sets an initial centre focus, installs the touch handling the flags ask for, and then reports
 * success.
 */
public final class BarcodeStartTask implements Runnable {

    public final Barcode barcode;
    public final m3.a_2 cameraFuture;
    public final Executor executor;
    public final Context context;
    public final boolean pinchToZoom;
    public final boolean tapToFocus;
    public final String callbackId;

    public BarcodeStartTask(Barcode barcode, m3.a_2 cameraFuture, Executor executor,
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
        final Barcode barcode = this.barcode;
        final Future cameraFuture = this.cameraFuture;
        final Executor executor = this.executor;
        final Context context = this.context;
        final boolean pinchToZoom = this.pinchToZoom;
        final boolean tapToFocus = this.tapToFocus;
        final String callbackId = this.callbackId;
        try {
            // get() blocks until the provider is ready. A failed or interrupted future ends in the
            // catch below, so nothing after this line runs.
            barcode.cameraProvider = (androidx.camera.lifecycle.b_2) cameraFuture.get();
            s_2 preview = new s_2.b_2()
                    .e();
            LinkedHashSet<k_2> cameraFilters = new LinkedHashSet<>();
            cameraFilters.add(new j0_2(1));
            m_2 cameraSelector = new m_2(cameraFilters);
            preview.A(barcode.previewView.getSurfaceProvider());
            preview.B(barcode.previewView.getDisplay().getRotation());

            p4.b_2 barcodeScanner = p4.d_2.a(new p4.c_2(0, null));

            androidx.camera.core.impl.s_2 options = androidx.camera.core.impl.s_2.A();
            h_2.c_2 imageAnalysisBuilder = new h_2.c_2(options);
            options.C(n_2.w, androidx.camera.core.impl.m_2.c_2.OPTIONAL, 0);
            options.C(q_2.g, androidx.camera.core.impl.m_2.c_2.OPTIONAL, new Size(1920, 1920));
            h_2 imageAnalysis = imageAnalysisBuilder.e();
            // Frames are analysed on the given executor and handed to BarcodeImageAnalyzer
            // together with the scanner.
            imageAnalysis.z(executor, new BarcodeImageAnalyzer(barcode, barcodeScanner));

            ArrayList<w_2> useCases = new ArrayList<>();
            useCases.add(preview);
            useCases.add(imageAnalysis);

            // Stays null when the preview view has no view port, and null is passed on as is.
            f1_2 viewPort = null;

            if (barcode.previewView.getViewPort() != null) {
                viewPort = barcode.previewView.getViewPort();
            }
            // The list always holds the preview and the analysis use case here, so this check
            // passes.
            z0.e_2.c(!useCases.isEmpty(), "UseCase must not be empty.");
            // The context is cast to i_2. Any other context throws ClassCastException, which the
            // catch below does not handle.
            barcode.cameraControl = barcode.cameraProvider.a((i_2) context, cameraSelector,
                    new d1_2(viewPort, useCases));
            // Focus coordinates are relative to the preview size, so (0.5, 0.5) is the centre.
            // Width 0.15 matches the tap-to-focus size.
            PointF centerPointF = new PointF(0.5f, 0.5f);
            float centerX = centerPointF.x;
            float centerY = centerPointF.y;
            float width = (float) 0.15;
            z_2 action = new z_2(new z_2.a_2(
                    new t0_2(centerX, centerY, width, null)));
            // APPLY_TASK does no work on completion. The result of the focus request is not read.
            barcode.cameraControl.h().e(action).f(CallbackTask.APPLY_TASK, executor);

            ScaleGestureDetector scaleGestureDetector = null;
            if (pinchToZoom) {
                ScaleGestureDetector.OnScaleGestureListener scaleOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        // The factor is sent once, when the gesture ends, not on every scale step.
                        executor.execute(new ScaleListenerTask(detector.getScaleFactor()));
                    }
                };

                scaleGestureDetector = new ScaleGestureDetector(context, scaleOnScaleGestureListener);
            }

            // A detector left null because its flag is off is still passed to ScaleTouchListener.
            c1.e_2 gestureDetector = null;
            if (tapToFocus) {
                GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Focus on the tapped point, given relative to the preview size
                        t0_2 point = new t0_2(e.getX() / barcode.previewView.getWidth(),
                                e.getY() / barcode.previewView.getHeight(), 0.15F, null);
                        z_2 action = new z_2(new z_2.a_2(point));
                        barcode.cameraControl.h().e(action).f(CallbackTask.APPLY_TASK, executor);

                        return true;
                    }
                };
                gestureDetector = new c1.e_2(context, simpleOnGestureListener);
            }

            barcode.previewView.setOnTouchListener(new ScaleTouchListener(scaleGestureDetector, gestureDetector));

            // Success is reported only after binding, initial focus and touch setup have all run.
            barcode.fireEvent(callbackId);

        } catch (ExecutionException | InterruptedException e) {
            // The camera is released before the failure goes out, so a later start does not see a
            // bound camera.
            barcode.releaseCamera();
            barcode.fail(callbackId, null);
        }
    }

}
