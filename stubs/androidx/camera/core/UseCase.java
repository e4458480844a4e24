// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

/**
 * A use case the provider binds to the camera. attachToCamera and detachFromCamera are this
 * stand-in's own link between ProcessCameraProvider and its use cases.
 */
public abstract class UseCase {
    public void attachToCamera(LifecycleOwner owner) {
    }

    public void detachFromCamera() {
    }
}
