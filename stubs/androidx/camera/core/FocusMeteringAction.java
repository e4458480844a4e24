// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

/** A request to focus and meter at a point. */
public final class FocusMeteringAction {
    private FocusMeteringAction() {
    }

    public static final class Builder {
        /**
         * The point is ignored in this stub, unlike CameraX, whose action keeps it as the point to
         * focus and meter on.
         */
        public Builder(MeteringPoint point) {
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
