/*
 * Sends every touch on a view to an optional pinch detector and an optional gesture detector,
 * reporting the event consumed if either one used it.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

public final class ScaleTouchListener implements View.OnTouchListener {
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetectorCompat gestureHandler;

    public ScaleTouchListener(ScaleGestureDetector scaleDetector, GestureDetectorCompat gestureHandler) {
        this.scaleDetector = scaleDetector;
        this.gestureHandler = gestureHandler;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Calling performClick on release keeps the view's click and accessibility handling
        // working while touches are intercepted.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
        }
        boolean result = false;
        // Both detectors get every event, so a pinch does not keep taps from being seen.
        if ((scaleDetector != null) && scaleDetector.onTouchEvent(event)) {
            result = true;
        }
        if ((gestureHandler != null) && gestureHandler.onTouchEvent(event)) {
            result = true;
        }
        return result;
    }
}
