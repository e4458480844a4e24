/*
 * Runs barcode scanning as a page would. A QR picture drawn with ZXing is saved as a temporary
 * PNG, and the camera.frames system property is set to its path before startScan. The decoded text
 * must then arrive at the page's onScanResult. The same scan is pinched on its preview view to
 * check the zoom, and stopScan must remove the two views startScan added. A second test walks the
 * error answers in order. A third calls analyzeFrame directly with a frame that has no image.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.Image;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.PageSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Barcode: a camera scan through the bridge, on the CameraX and ML Kit stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    /**
     * Arguments for a start that succeeds: preview rectangle, client size, a barcodeRect with
     * color and round, and both gesture flags. The error test breaks it in two ways, by sending
     * only the client size and by blanking the color, and expects error 1 both times.
     */
    private static final String START = "{\"previewRect\": {\"x\": 10, \"y\": 20, \"width\": 200, \"height\": 150},"
            + " \"clientWidth\": 320, \"clientHeight\": 480, \"barcodeRect\": {\"color\": \"#80FF0000\", \"round\": 4},"
            + " \"tapToFocus\": true, \"pinchToZoom\": true}";

    /**
     * Grants CAMERA on the shadow application so startScan finds the permission already held and
     * needs no request. The error test calls it only after it has covered the denial path.
     */
    private static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A touch event with fingers at the x positions (y 100). */
    private static void touch(View view, int action, float... xs) {
        // One PointerProperties and PointerCoords per x position, with ids 0..n-1, so each
        // pointer's index and id match. All fingers share y 100, so the distance between two
        // fingers is just their x gap.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // The obtain arguments after the coords are metaState 0, buttonState 0, x and y precision
        // 1, deviceId 0 and edgeFlags 0, then the touchscreen source and flags 0. Dispatching to
        // the view runs its touch handling as a real touch would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void theCameraPicturesQrCodeReachesThePageAndStopRemovesTheViews() throws Exception {
        // The camera is shown a QR code picture made with ZXing.
        BitMatrix matrix = new QRCodeWriter().encode("scan me 42", BarcodeFormat.QR_CODE, 240, 240);
        // Set modules become black (0) and all others white, giving a plain black-on-white code
        // 240 px square.
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; ++y) {
            for (int x = 0; x < 240; ++x) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        // deleteOnExit removes the temporary picture when the JVM exits. The finally block clears
        // camera.frames so later tests do not pick it up.
        File picture = File.createTempFile("camera", ".png");
        picture.deleteOnExit();
        ImageIO.write(image, "png", picture);
        System.setProperty("camera.frames", picture.getPath());
        try {
            grantCamera();
            PageSession page = PageSession.start();
            RelativeLayout layout = page.fragment.contentsLayout;
            // Child count taken before the scan, so the later checks work whatever the fragment's
            // layout already holds.
            int views = layout.getChildCount();
            page.initApi("barcode", "b1", "{}");

            page.invokeApi("b1", "startScan", "t1", START);
            page.success("t1");
            // The preview and the overlay are added.
            assertEquals(views + 2, layout.getChildCount());
            // Element 1 of the onScanResult call's arguments is the list of found barcodes, and
            // only its first entry is checked.
            JSONObject found = page.pageCall("onScanResult").getJSONArray(1).getJSONObject(0);
            assertEquals("scan me 42", found.getString("text"));
            // Format number as the bridge reports it for this QR picture; it is compared as given.
            assertEquals(11, found.getInt("format"));

            // A pinch whose fingers spread from 600 to 1200 px apart doubles the zoom.
            Barcode barcode = (Barcode) ApiManager.getInstance().getExecutor(page.sessionId, "b1");
            touch(barcode.previewView, MotionEvent.ACTION_DOWN, 100);
            // Pointer-down for index 1, encoded as the action code plus the index shifted into
            // place. Fingers at 100 and 500 are 400 px apart.
            touch(barcode.previewView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 500);
            // First move: the fingers are 600 px apart. The zoom check below holds only if the
            // ratio is measured from this span: 1200 / 600 = 2, whereas 1200 / 400 would be 3.
            touch(barcode.previewView, MotionEvent.ACTION_MOVE, 100, 700);
            touch(barcode.previewView, MotionEvent.ACTION_MOVE, 100, 1300);
            // Zoom ratio read back from the camera's zoom state, expected to be 2 within 0.01.
            assertEquals(2f, barcode.camera.getCameraInfo().getZoomState().getValue().getZoomRatio(), 0.01f);

            page.invokeApi("b1", "stopScan", "t2", null);
            page.success("t2");
            // After stopScan the layout is back to the child count it had before startScan.
            assertEquals(views, layout.getChildCount());
        } finally {
            System.clearProperty("camera.frames");
        }
    }

    @Test
    public void noPermissionAnswers2BadArguments1AndStartingTwiceOrStoppingIdle3() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("barcode", "b2", "{}");
        // stopScan with no scan running answers 3.
        page.invokeApi("b2", "stopScan", "t1", null);
        assertEquals(3, page.error("t1"));

        // The bridge asks for the camera permission first; the user denies it.
        page.invokeApi("b2", "startScan", "t2", START);
        // The bridge's permission request is taken from the shadow activity and answered as
        // denied, which makes the pending t2 fail with 2.
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(2, page.error("t2"));

        grantCamera();
        // With previewRect and barcodeRect absent the start fails with 1. The next call, with an
        // empty color, also fails with 1.
        page.invokeApi("b2", "startScan", "t3", "{\"clientWidth\": 320, \"clientHeight\": 480}");
        assertEquals(1, page.error("t3"));
        page.invokeApi("b2", "startScan", "t3b", START.replace("#80FF0000", ""));
        assertEquals(1, page.error("t3b"));
        // A full start succeeds. A second start while scanning answers 3, and the stop then ends
        // the running scan.
        page.invokeApi("b2", "startScan", "t4", START);
        page.success("t4");
        page.invokeApi("b2", "startScan", "t5", START);
        assertEquals(3, page.error("t5"));
        page.invokeApi("b2", "stopScan", "t6", null);
        page.success("t6");
    }

    @Test
    public void aFrameWithoutAnImageIsClosed() {
        // One-element array so the anonymous frame can record that close ran.
        boolean[] closed = {false};
        // Both other arguments are null. The test passes only if this no-image path raises nothing
        // on them and still closes the frame.
        Barcode.analyzeFrame(null, null, new ImageProxy() {
            @Override
            public Image getImage() {
                return null;
            }

            @Override
            public ImageInfo getImageInfo() {
                return null;
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        });
        assertTrue(closed[0]);
    }
}
