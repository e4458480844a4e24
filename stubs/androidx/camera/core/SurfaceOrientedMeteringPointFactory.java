// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

/** Metering points on an area (0, 0) - (width, height) of the surface. */
public class SurfaceOrientedMeteringPointFactory extends MeteringPointFactory {
    /**
     * Ignores width and height in this stub, unlike CameraX, which maps points on that area to the
     * camera's.
     */
    public SurfaceOrientedMeteringPointFactory(float width, float height) {
    }
}
