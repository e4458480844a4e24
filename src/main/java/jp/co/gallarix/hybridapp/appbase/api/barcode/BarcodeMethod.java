/*
 * Handles the barcode API calls from the web page: with an argument object it starts a camera
 * preview, and with none it stops it. Starting checks permissions and that no camera is running.
 * It then reads the preview rectangle in page units, scales it to the WebView's pixels and hands
 * the result to CameraStartTask on the UI thread. Stopping posts BarcodeStopTask the same way.
 * Both use barcode.camera as the shared running flag, and each rejected request is reported
 * through barcode.fail with an error code while invoke still returns true.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.app.Activity;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import capture.BarcodeStopTask;

public final class BarcodeMethod implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {

    public final Barcode barcode;

    public BarcodeMethod(Barcode barcode, int methodIndex) {
        this.barcode = barcode;
    }

    @Override
    public final boolean invoke(String callbackId, JSONObject args) {
        final ApiBridge apiBridge = barcode.bridgeRef.get();

        // The camera permissions must be granted before starting the camera
        final String[] requestedPermissions = Barcode.PERMISSIONS;
        // A bridge that has gone counts as lacking permission, so both cases give error 2.
        final boolean hasPermission = apiBridge != null
                && apiBridge.hasPermissions(requestedPermissions);
        if (!hasPermission) {
            barcode.fail(callbackId, new ApiError(2, null));
        } else if (barcode.camera != null) {
            barcode.fail(callbackId, new ApiError(3, null));
        } else {
            int x;
            int y;
            int width;
            int height;
            String color;
            double round;
            boolean tapToFocus;
            boolean pinchToZoom;
            int clientWidth;
            int clientHeight;
            try {
                // previewRect with x, y, width and height, plus clientWidth and clientHeight, are
                // required; a missing or unreadable value lands in the catch below as error 1.
                // barcodeRect, tapToFocus and pinchToZoom may be left out.
                JSONObject previewRect = JSONUtilities.getOptionalJsonObject(args, "previewRect").get();

                x = JSONUtilities.getOptionalInt(previewRect, "x").get();
                y = JSONUtilities.getOptionalInt(previewRect, "y").get();
                width = JSONUtilities.getOptionalInt(previewRect, "width").get();
                height = JSONUtilities.getOptionalInt(previewRect, "height").get();

                // Without barcodeRect the colour stays null and round stays 0.0.
                JSONObject barcodeRect = JSONUtilities.getOptionalJsonObjectOrDefault(args, "barcodeRect", null).get();
                color = null;
                round = 0.0;
                if (barcodeRect != null) {
                    color = JSONUtilities.getOptionalStringOrDefault(barcodeRect, "color", null).get();
                    round = JSONUtilities.getOptionalDouble(barcodeRect, "round", 0.0).get();
                }
                tapToFocus = JSONUtilities.getOptionalBoolean(args, "tapToFocus", false).get();
                pinchToZoom = JSONUtilities.getOptionalBoolean(args, "pinchToZoom", false).get();
                clientWidth = JSONUtilities.getOptionalInt(args, "clientWidth").get();
                clientHeight = JSONUtilities.getOptionalInt(args, "clientHeight").get();
            } catch (final JSONException | NoSuchElementException e) {
                barcode.fail(callbackId, new ApiError(1, null));
                return true;
            }
            int colorParsed;
            try {
                // No colour means white. An unparseable colour string, the empty one included,
                // gives error 1.
                colorParsed = color == null ? Color.WHITE : Color.parseColor(color);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                barcode.fail(callbackId, new ApiError(1, null));
                return true;
            }
            final WebView webView = barcode.getWebView();
            if (webView == null) {
                barcode.fail(callbackId, new ApiError(1, null));
            } else {
                final int viewWidth = webView.getWidth();
                final int viewHeight = webView.getHeight();
                // One scale serves both axes: the larger of the two ratios of view pixels to page
                // units. For example, a 1080x1920 view with a 360x640 page gives max(3.0, 3.0) =
                // 3.0, so x = 10 becomes 30. Each scaled value is floored.
                final double scale = Math.max((double) viewWidth / (double) clientWidth,
                        (double) viewHeight / (double) clientHeight);
                final int scaledX = (int) Math.floor((double) x * scale);
                final int scaledY = (int) Math.floor((double) y * scale);
                final int scaledWidth = (int) Math.floor((double) width * scale);
                final int scaledHeight = (int) Math.floor((double) height * scale);

                // The bridge reference is read again here; if it has gone, or its layout is null,
                // the request fails with error 1.
                final ApiBridge currentBridge = barcode.bridgeRef.get();
                final RelativeLayout relativeLayout =
                        currentBridge != null ? currentBridge.contentsFragment.contentsLayout : null;

                if (relativeLayout == null) {
                    barcode.fail(callbackId, new ApiError(1, null));
                } else {
                    ((Activity)barcode.context).runOnUiThread(new CameraStartTask(barcode,
                            scaledX, scaledY, viewWidth, scaledWidth, viewHeight, scaledHeight, relativeLayout, color, colorParsed, round, scale,
                            pinchToZoom, tapToFocus, callbackId));
                }
            }
        }
        return true;
    }

    @Override
    public final boolean invoke(String callbackId) {
        // Stopping with no running camera gives error 3. Otherwise BarcodeStopTask runs on the UI
        // thread, which needs the context to be an Activity.
        if (barcode.camera == null) {
            barcode.fail(callbackId, new ApiError(3, null));
        } else {
            ((Activity)barcode.context).runOnUiThread(new BarcodeStopTask(barcode, callbackId));
        }
        return true;
    }

}
