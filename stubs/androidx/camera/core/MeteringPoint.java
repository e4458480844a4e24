// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

/** A point to focus on (the stand-in camera focuses at once, wherever it is). */
public class MeteringPoint {
}
