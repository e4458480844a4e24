// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

import android.util.Rational;

/** A point to focus on, in normalized surface coordinates (0..1), with its size. */
public class MeteringPoint {
    private final float normalizedX;
    private final float normalizedY;
    private final float size;
    private final Rational surfaceAspectRatio;

    public MeteringPoint(float normalizedX, float normalizedY, float size, Rational surfaceAspectRatio) {
        this.normalizedX = normalizedX;
        this.normalizedY = normalizedY;
        this.size = size;
        this.surfaceAspectRatio = surfaceAspectRatio;
    }
}
