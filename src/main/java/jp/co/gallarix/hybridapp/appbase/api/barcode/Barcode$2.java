package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;

import java.util.concurrent.Executor;

class Barcode$2 extends GestureDetector.SimpleOnGestureListener {
    public final Barcode barcode;
    public final Executor executor;

    public Barcode$2(Barcode barcode, Executor executor) {
        this.barcode = barcode;
        this.executor = executor;
    }

    @SuppressWarnings("unused")
    public final static int defaultFlags = 0;

    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        // Taps before a camera is bound are consumed without effect.
        if (barcode.cameraControl != null) {

            final MeteringPointFactory factory = barcode.previewView.getMeteringPointFactory();

            // Converts the tap from view coordinates into a point in the preview's metering space.
            final MeteringPoint meteringPoint = factory.createPoint(event.getX(), event.getY(), 0.15f);

            final FocusMeteringAction action = new FocusMeteringAction.Builder(meteringPoint).build();

            // The result listener runs on the supplied executor.
            barcode.cameraControl.getCameraControl().startFocusAndMetering(action).addListener(CallbackTask.RESET_TASK, executor);
        }

        return true;
    }
}
