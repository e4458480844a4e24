package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.view.ScaleGestureDetector;

import androidx.camera.core.ZoomState;

import java.util.concurrent.Executor;

/*package*/ class Barcode$1 extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final Barcode barcode;
    public final Executor executor;

    public Barcode$1(Barcode barcode, Executor executor) {
        this.barcode = barcode;
        this.executor = executor;
    }

    @SuppressWarnings("unused")
    public final static int defaultFlags = 0;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        // Pinching does nothing until a camera is bound or while no zoom state is available.
        if (barcode.cameraControl != null) {

            final ZoomState state = (ZoomState) barcode.cameraControl.getCameraInfo().getZoomState().getValue();

            if (state != null) {

                // Zoom multiplies the current ratio by this step's scale factor. Example: 2.0 x
                // 1.1 = 2.2.
                final float ratio = state.getZoomRatio() * detector.getScaleFactor();

                barcode.cameraControl.getCameraControl().setZoomRatio(ratio).addListener(new ScaleListenerTask(ratio), executor);
            }
        }

        return true;
    }
}
