/*
 * Runs camera barcode scanning for the script bridge, with startScan and stopScan registered as
 * bridge methods. Each camera frame goes through analyzeFrame to an ML Kit scanner, and
 * handleScanResult takes the outcome. publishBarcodes turns the found codes into a list of format
 * and text maps for the script's onScanResult. When an overlay exists, it also adds an
 * OverlayGraphic box for each code, which OverlayView draws. The outer lock guards the overlayView
 * reference and the view's own lock guards its graphic list; where both are held, the outer one is
 * taken first. releaseCamera unbinds the camera and removes both views.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_AZTEC;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_CODABAR;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_CODE_128;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_CODE_39;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_CODE_93;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_DATA_MATRIX;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_EAN_13;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_EAN_8;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_ITF;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_PDF417;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_UNKNOWN;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_UPC_A;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_UPC_E;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.Image;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.common.InputImage;

import capture.ReleaseCameraTask;
import capture.ScanCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Barcode extends ApiExecutor {

    /**
     * Guards the overlayView reference, so frame handling either sees the live view or null, never
     * a view halfway through releaseCamera.
     */
    public final Object lock = new Object();

    /**
     * Passed when startScan is registered; stopScan is registered without permissions.
     */
    public static final String[] PERMISSIONS = { "android.permission.CAMERA" };

    /**
     * These stay null until scanning starts and are set back to null by releaseCamera; the gesture
     * listeners check camera for null before using it.
     */
    public PreviewView previewView = null;
    public Camera camera = null;
    public OverlayView overlayView = null;

    public ProcessCameraProvider cameraProvider = null;

    public Barcode(Context context) {

        super(context);

        registerObjectMethodWithPermissions("startScan", new BarcodeMethod(this, 0), PERMISSIONS);

        registerNoArgMethod("stopScan", new BarcodeMethod(this, 1));
    }

    /**
     * Laid over the preview, it draws a filled box for each found barcode, mapping frame
     * coordinates into its own pixels.
     */
    public static class OverlayView extends View {

        public final Object lock = new Object();
        public final ArrayList<OverlayGraphic> graphics = new ArrayList<>();
        public final Matrix transform = new Matrix();
        public final int color;
        public final float cornerRadius;

        /**
         * Upright frame size, with sides swapped for rotated frames, set for each frame by
         * analyzeFrame; mirrored is set false there every time.
         */
        public int previewWidth;
        public int previewHeight;
        public boolean mirrored;

        /**
         * Computed by updateTransform and read by OverlayGraphic; needsUpdate forces a recompute
         * after new frame geometry arrives.
         */
        public float offsetX;
        public float offsetY;
        public float scale = 1.0f;
        public boolean needsUpdate = true;

        public OverlayView(Context context, final int color, final float cornerRadius) {

            super(context);

            this.color = color;
            this.cornerRadius = cornerRadius;

            addOnLayoutChangeListener(new OverlayLayoutListener(this));
        }

        /**
         * Scales the frame to cover the view and centres the overflow as a crop. Example: a
         * 1080x1920 view (aspect 0.5625) and a 480x640 frame (aspect 0.75) take the else branch,
         * giving scale = 1920/640 = 3 and offsetX = (1920*0.75 - 1080)/2 = 180, so 180 px is cut
         * from each side.
         */
        public final void updateTransform() {

            // Before the first frame the preview size is zero; skipping avoids dividing by it and
            // leaves needsUpdate true so a later draw retries.
            if (needsUpdate && previewWidth > 0 && previewHeight > 0) {

                final float viewWidth = getWidth();
                final float viewHeight = getHeight();

                final float viewAspect = viewWidth / viewHeight;
                final float previewAspect = (float)previewWidth / (float)previewHeight;

                offsetX = 0f;
                offsetY = 0f;

                // A view wider than the frame fills its width and crops top and bottom; otherwise
                // it fills its height and crops left and right.
                if (viewAspect > previewAspect) {
                    scale = viewWidth / previewWidth;
                    offsetY = (viewWidth / previewAspect - viewHeight) / 2f;
                } else {
                    scale = viewHeight / previewHeight;
                    offsetX = (viewHeight * previewAspect - viewWidth) / 2f;
                }

                // The matrix holds the same mapping: scale, then shift by the crop, then flip
                // about the view centre when mirrored.
                transform.reset();
                transform.setScale(scale, scale);
                transform.postTranslate(-offsetX, -offsetY);

                if (mirrored) {
                    transform.postScale(-1, 1, viewWidth / 2f, viewHeight / 2f);
                }

                needsUpdate = false;
            }
        }

        @Override
        public void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            // Held while iterating so that frame handling cannot clear or add graphics during the
            // draw.
            synchronized (lock) {
                updateTransform();
                for (OverlayGraphic graphic : graphics) {
                    graphic.draw(canvas);
                }
            }
        }
    }

    /**
     * One box for one detected barcode, filled with the overlay's colour.
     */
    public static class OverlayGraphic {

        public final OverlayView overlayView;
        public final com.google.mlkit.vision.barcode.common.Barcode barcode;
        public final Paint paint;

        public OverlayGraphic(OverlayView overlayView, com.google.mlkit.vision.barcode.common.Barcode barcode) {

            this.overlayView = overlayView;
            this.barcode = barcode;

            paint = new Paint();
            paint.setColor(overlayView.color);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * A null barcode draws nothing. x goes through mapX, and y is scaled and shifted by
         * offsetY, with no mirroring.
         */
        public void draw(Canvas canvas) {

            if (barcode == null) {
                return;
            }

            final RectF rect = new RectF(barcode.getBoundingBox());
            final float mappedLeft = mapX(rect.left);
            final float mappedRight = mapX(rect.right);
            // Mirroring reverses the order of the mapped edges, so min and max restore left ≤
            // right.
            rect.left = Math.min(mappedLeft, mappedRight);
            rect.right = Math.max(mappedLeft, mappedRight);
            rect.top = (rect.top * overlayView.scale) - overlayView.offsetY;
            rect.bottom = (rect.bottom * overlayView.scale) - overlayView.offsetY;

            // A radius of zero or less gives square corners.
            if (0f < overlayView.cornerRadius) {
                canvas.drawRoundRect(rect, overlayView.cornerRadius, overlayView.cornerRadius, paint);
            } else {
                canvas.drawRect(rect, paint);
            }
        }

        /**
         * Example with scale 3 and offsetX 180: x = 100 maps to 300 - 180 = 120, or, mirrored in a
         * 1080 px wide view, to 1080 - 120 = 960.
         */
        public float mapX(float xValue) {

            if (overlayView.mirrored) {
                return overlayView.getWidth() - ((xValue * overlayView.scale) - overlayView.offsetX);
            } else {
                return (xValue * overlayView.scale) - overlayView.offsetX;
            }
        }
    }

    /**
     * Clears the previous frame's boxes first, so the overlay shows only codes from the latest
     * frame, then publishes any new ones and releases the frame.
     */
    public static void handleScanResult(final Barcode barcode, final ImageProxy imageProxy, final Task task) {

        synchronized (barcode.lock) {
            final OverlayView overlayView = barcode.overlayView;
            if (overlayView != null) {
                synchronized (overlayView.lock) {
                    overlayView.graphics.clear();
                }
                overlayView.postInvalidate();
            }
        }

        try {
            if (task.isSuccessful()) {
                final List barcodes = (List) task.getResult();
                // An empty result publishes nothing, so the script hears of a frame only when at
                // least one code was found, and the boxes stay cleared.
                if (!barcodes.isEmpty()) {
                    barcode.publishBarcodes(barcodes);
                }
            } else {
                // A failed detection publishes nothing.
                task.getException();
            }
        } catch (IllegalStateException | RuntimeExecutionException ignored) {
            // Frames whose result cannot be read are skipped.
        }

        // Closing releases the frame so that the camera can deliver the next one; it runs whether
        // or not reading the result threw.
        imageProxy.close();

        // A second invalidate draws the boxes that publishBarcodes has just added.
        synchronized (barcode.lock) {
            final View overlayView = barcode.overlayView;
            if (overlayView != null) {
                overlayView.postInvalidate();
            }
        }
    }

    /**
     * Updates the overlay geometry for this frame, wraps the frame for detection, and then starts
     * detection.
     */
    public static void analyzeFrame(final Barcode barcode, final BarcodeScanner scanner, final ImageProxy imageProxy) {

        final Image image = imageProxy.getImage();
        if (image != null) {

            // For 90 or 270 degrees the sides are swapped, so a 640x480 image at 90 gives an
            // overlay preview size of 480x640, matching the upright boxes ML Kit returns.
            final int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            final boolean sidesSwapped = rotationDegrees == 90 || rotationDegrees == 270;
            final int width = sidesSwapped ? image.getHeight() : image.getWidth();
            final int height = sidesSwapped ? image.getWidth() : image.getHeight();

            synchronized (barcode.lock) {
                if (barcode.overlayView != null) {
                    synchronized (barcode.overlayView.lock) {
                        barcode.overlayView.previewWidth = width;
                        barcode.overlayView.previewHeight = height;
                        // Set on every frame, so updateTransform rebuilds its mapping on the next
                        // draw.
                        barcode.overlayView.mirrored = false;
                        barcode.overlayView.needsUpdate = true;
                    }
                    barcode.overlayView.postInvalidate();
                }
            }

            final InputImage input = InputImage.fromMediaImage(image, rotationDegrees);

            // The proxy is not closed here, because the InputImage reads its Image while detection
            // runs; it goes to the completion listener with the barcode instead.
            scanner.process(input).addOnCompleteListener(new ScanCompleteListener(barcode, imageProxy));
        } else {
            // A frame without an image is closed at once, or no further frames would come.
            imageProxy.close();
        }
    }

    /**
     * Clears the camera and unbinds every use case from the provider, then takes the overlay and
     * preview out of the bridge's content layout.
     */
    public final void releaseCamera() {

        if (camera != null) camera = null;

        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraProvider = null;
        }

        // If the bridge is gone the views cannot be removed, but the references are still cleared.
        final ApiBridge bridge = bridgeRef.get();
        final RelativeLayout container = (bridge != null) ? bridge.contentsFragment.contentsLayout : null;

        // Done under lock so that frame handling sees either the live overlay or null.
        synchronized (lock) {
            if (overlayView != null) {
                synchronized (overlayView.lock) {
                    overlayView.graphics.clear();
                }
                overlayView.postInvalidate();
                if (container != null) container.removeView(overlayView);
                overlayView = null;
            }
        }
        if (previewView != null) {
            if (container != null) container.removeView(previewView);
            previewView = null;
        }
    }

    /**
     * Builds one map per code and makes a single onScanResult call with the whole list, adding a
     * box for each code when an overlay exists.
     */
    public final void publishBarcodes(final List<com.google.mlkit.vision.barcode.common.Barcode> barcodes) {

        final ArrayList<HashMap<String, Object>> list = new ArrayList<>();

        for (com.google.mlkit.vision.barcode.common.Barcode barcode : barcodes) {
            synchronized (lock) {
                if (overlayView != null) {
                    OverlayGraphic graphic = new OverlayGraphic(overlayView, barcode);
                    synchronized (overlayView.lock) {
                        overlayView.graphics.add(graphic);
                    }
                }
            }
            final HashMap<String, Object> parameters = new HashMap<>();
            barcode.getBoundingBox();
            barcode.getCornerPoints();
            final String text = barcode.getRawValue();
            barcode.getDisplayValue();
            final int format = barcode.getFormat();
            // A format of zero or one above 4096 stays FORMAT_UNKNOWN and reaches the default
            // case.
            int barcodeFormat = FORMAT_UNKNOWN;
            if (format <= 4096) {
                if (format != 0) {
                    barcodeFormat = format;
                }
            }
            final int formatValue;
            // Each known ML Kit format becomes a small code for the script; for example
            // FORMAT_QR_CODE gives 11 and FORMAT_AZTEC gives 1, and anything unmatched gives 0.
            switch (barcodeFormat) {
                case FORMAT_CODE_128:
                    formatValue = 5;
                    break;
                case FORMAT_CODE_39:
                    formatValue = 3;
                    break;
                case FORMAT_CODE_93:
                    formatValue = 4;
                    break;
                case FORMAT_CODABAR:
                    formatValue = 2;
                    break;
                case FORMAT_DATA_MATRIX:
                    formatValue = 6;
                    break;
                case FORMAT_EAN_13:
                    formatValue = 8;
                    break;
                case FORMAT_EAN_8:
                    formatValue = 7;
                    break;
                case FORMAT_ITF:
                    formatValue = 9;
                    break;
                case FORMAT_QR_CODE:
                    formatValue = 11;
                    break;
                case FORMAT_UPC_A:
                    formatValue = 12;
                    break;
                case FORMAT_UPC_E:
                    formatValue = 13;
                    break;
                case FORMAT_PDF417:
                    formatValue = 10;
                    break;
                case FORMAT_AZTEC:
                    formatValue = 1;
                    break;
                default:
                    formatValue = 0;
                    break;
            }

            parameters.put("format", formatValue);
            parameters.put("text", text);
            list.add(parameters);
        }

        invokeScript("onScanResult", list);
    }

    @Override
    public void shutdown() {

        executorService.shutdown();

        ((Activity)context).runOnUiThread(new ReleaseCameraTask(this));
    }

    /**
     * Multiplies the current zoom by the gesture's scale factor, so 2.0 times 1.1 asks for 2.2.
     */
    static final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public final Barcode barcode;
        public final Executor executor;

        public PinchZoomListener(Barcode barcode, Executor executor) {
            this.barcode = barcode;
            this.executor = executor;
        }

        @SuppressWarnings("unused")
        public final static int defaultFlags = 0;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if (barcode.camera != null) {

                // The LiveData value can be null before the camera reports any zoom state, so no
                // zoom is set then.
                final ZoomState state = barcode.camera.getCameraInfo().getZoomState().getValue();

                if (state != null) {

                    final float ratio = state.getZoomRatio() * detector.getScaleFactor();

                    barcode.camera.getCameraControl().setZoomRatio(ratio).addListener(new ScaleListenerTask(ratio), executor);
                }
            }

            // Returning true marks the event handled, so each scale factor is relative to the last
            // call, which matches multiplying the current ratio.
            return true;
        }
    }

    static final class TapFocusListener extends GestureDetector.SimpleOnGestureListener {
        public final Barcode barcode;
        public final Executor executor;

        public TapFocusListener(Barcode barcode, Executor executor) {
            this.barcode = barcode;
            this.executor = executor;
        }

        @SuppressWarnings("unused")
        public final static int defaultFlags = 0;

        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            if (barcode.camera != null) {

                final MeteringPointFactory factory = barcode.previewView.getMeteringPointFactory();

                // The metering point is placed at the tap in preview coordinates, with size 0.15
                // in the factory's normalized units.
                final MeteringPoint meteringPoint = factory.createPoint(event.getX(), event.getY(), 0.15f);

                final FocusMeteringAction action = new FocusMeteringAction.Builder(meteringPoint).build();

                barcode.camera.getCameraControl().startFocusAndMetering(action).addListener(CallbackTask.RESET_TASK, executor);
            }

            // The tap counts as consumed even when no camera is bound.
            return true;
        }
    }
}
