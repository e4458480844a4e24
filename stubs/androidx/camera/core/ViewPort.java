// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

import android.util.Rational;

/** The field of view use cases share; the stand-in camera crops nothing by it. */
public final class ViewPort {
    private ViewPort() {
    }

    public static final class Builder {
        /**
         * Keeps neither the aspect ratio nor the rotation in this stub; CameraX's ViewPort holds
         * both and reports them.
         */
        public Builder(Rational aspectRatio, int rotation) {
        }

        public ViewPort build() {
            return new ViewPort();
        }
    }
}
