// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

import androidx.lifecycle.LiveData;

/** State of a bound camera. */
public interface CameraInfo {
    LiveData<ZoomState> getZoomState();
}
