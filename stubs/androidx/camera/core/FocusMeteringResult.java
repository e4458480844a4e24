// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

/** The outcome of a focus request; the app does not read it. */
public final class FocusMeteringResult {
}
