// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

/** The preview use case. The stand-in draws no picture; it keeps the surface provider. */
public final class Preview extends UseCase {
    /** Where the preview goes (the PreviewView's). */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;
    private int targetRotation;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public void setTargetRotation(int rotation) {
        this.targetRotation = rotation;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
