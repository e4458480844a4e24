// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

/** The preview use case. The stand-in draws no picture. */
public final class Preview extends UseCase {
    /** Where the preview goes (the PreviewView's). */
    public interface SurfaceProvider {
    }

    private Preview() {
    }

    /**
     * Ignores the provider in this stub, unlike CameraX, which streams the preview frames to it.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public void setTargetRotation(int rotation) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
