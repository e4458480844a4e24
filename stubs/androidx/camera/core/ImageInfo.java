// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

/** What is known about a frame. */
public interface ImageInfo {
    /** Clockwise rotation that makes the frame upright. */
    int getRotationDegrees();
}
