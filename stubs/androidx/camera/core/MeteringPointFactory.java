// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

import android.graphics.PointF;
import android.util.Rational;

/** Makes metering points from coordinates of some area; subclasses say how to normalize them. */
public abstract class MeteringPointFactory {
    private final Rational surfaceAspectRatio;

    protected MeteringPointFactory(Rational surfaceAspectRatio) {
        this.surfaceAspectRatio = surfaceAspectRatio;
    }

    /** Converts (x, y) of the factory's area to normalized surface coordinates. */
    protected abstract PointF convertPoint(float x, float y);

    public final MeteringPoint createPoint(float x, float y, float size) {
        PointF point = convertPoint(x, y);
        return new MeteringPoint(point.x, point.y, size, surfaceAspectRatio);
    }
}
