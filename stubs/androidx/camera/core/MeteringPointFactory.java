// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

/** Makes metering points from coordinates of some area. */
public class MeteringPointFactory {
    /**
     * Coordinates and size are ignored in this stub, unlike CameraX, which converts them into the
     * point's position.
     */
    public final MeteringPoint createPoint(float x, float y, float size) {
        return new MeteringPoint();
    }
}
