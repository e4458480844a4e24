/*
 * Lays out the scanning views inside the given layout, then asks for the CameraX provider and
 * hands binding to BarcodeStartTask once that future completes. The preview covers a rectangle
 * given by margins, and an overlay with the same bounds is added only when colorText is non-null.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.widget.RelativeLayout;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class CameraStartTask implements Runnable {
    public final Barcode barcode;
    public final int leftMargin;
    public final int topMargin;
    public final int viewWidth;
    public final int previewWidth;
    public final int viewHeight;
    public final int previewHeight;
    public final RelativeLayout container;
    public final String colorText;
    public final int overlayColor;
    public final double cornerRadiusDp;
    public final double density;
    public final boolean pinchToZoom;
    public final boolean tapToFocus;
    public final String callbackId;

    public CameraStartTask(Barcode barcode, int leftMargin, int topMargin, int viewWidth, int previewWidth, int viewHeight, int previewHeight, RelativeLayout container, String colorText, int overlayColor, double cornerRadiusDp, double density, boolean pinchToZoom, boolean tapToFocus, String callbackId) {
        this.barcode = barcode;

        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.viewWidth = viewWidth;
        this.previewWidth = previewWidth;
        this.viewHeight = viewHeight;
        this.previewHeight = previewHeight;

        this.container = container;
        this.colorText = colorText;
        this.overlayColor = overlayColor;
        this.cornerRadiusDp = cornerRadiusDp;
        this.density = density;
        this.pinchToZoom = pinchToZoom;
        this.tapToFocus = tapToFocus;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {

        final Executor executor = ContextCompat.getMainExecutor(barcode.context);

        // Setup the previewView.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT plus margins places the view at the requested rectangle; for example,
        // viewWidth 1080, leftMargin 40 and previewWidth 1000 give rightMargin 40.
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        lp.rightMargin = viewWidth - (leftMargin + previewWidth);
        lp.bottomMargin = viewHeight - (topMargin + previewHeight);
        barcode.previewView = new PreviewView(barcode.context);
        // FILL_CENTER fills the view and crops the overflow evenly, the same crop that
        // OverlayView.updateTransform assumes when mapping boxes.
        barcode.previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        container.addView(barcode.previewView, lp);

        if (colorText != null) {
            // The corner radius is converted from dp to pixels, so 8 dp at density 2.75 gives 22
            // px.
            barcode.overlayView = new Barcode.OverlayView(barcode.context, overlayColor, (float)(cornerRadiusDp * density));
            // Added after the preview with the same layout params, it sits on top and covers
            // exactly the preview area.
            container.addView(barcode.overlayView, lp);
        } else {
            // Without a colour no boxes are drawn, because every overlay update checks for
            // null.
            barcode.overlayView = null;
        }

        // Obtain the camera provider.
        final ListenableFuture<ProcessCameraProvider> cameraFuture = ProcessCameraProvider.getInstance(barcode.context);
        // The start task runs on the main executor because it touches views.
        cameraFuture.addListener(new BarcodeStartTask(barcode, cameraFuture, executor, barcode.context, pinchToZoom, tapToFocus, callbackId), executor);
    }
}
