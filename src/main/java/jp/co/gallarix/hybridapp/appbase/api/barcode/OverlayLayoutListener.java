/*
 * Keeps the barcode overlay in step with its layout by flagging a stale transform and asking for a
 * redraw.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.view.View;

/**
 * Marks the overlay's transform as stale when the overlay is laid out anew, and redraws it.
 */
public final class OverlayLayoutListener implements View.OnLayoutChangeListener {
    public final Barcode.OverlayView overlayView;

    public OverlayLayoutListener(Barcode.OverlayView overlayView) {
        this.overlayView = overlayView;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The flag is written while holding the lock object the overlay exposes.
        synchronized (overlayView.lock) {
            overlayView.needsUpdate = true;
        }
        // invalidate runs after the lock is released and the flag is already set, so the redraw
        // sees it.
        overlayView.invalidate();
    }
}
