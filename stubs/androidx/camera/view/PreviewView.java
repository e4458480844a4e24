// Stand-in for CameraX (camera-view), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.view;

import android.content.Context;
import android.util.Rational;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;

/** The view that shows the camera preview (the stand-in shows no picture). */
public final class PreviewView extends FrameLayout {
    /** How the preview fills the view. */
    public enum ScaleType {
        FILL_CENTER
    }

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context) {
        super(context);
    }

    public void setScaleType(ScaleType scaleType) {
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /** The view's field of view, or null while it has no size or display. */
    public ViewPort getViewPort() {
        if (getDisplay() == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        return new ViewPort.Builder(new Rational(getWidth(), getHeight()), getDisplay().getRotation()).build();
    }

    /** Metering points from this view's coordinates. */
    public MeteringPointFactory getMeteringPointFactory() {
        // Knows nothing of the view's size or the preview in this stub; CameraX maps view
        // coordinates through the preview's transform.
        return new MeteringPointFactory();
    }
}
