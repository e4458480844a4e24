package capture;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import cameracore.RequestTags;
import completion.FutureAdapter;
import control.ControlState;

/**
 * Capture-result callback whose kind picks the target: 0 is a PendingFlash, 1 is a ControlState.
 * Both branches return false.
 */
public final class CaptureCallback implements CaptureControl.Callback {
    public final int kind;
    public final Object target;

    @Override
    public final boolean onTotalCaptureResult(TotalCaptureResult totalCaptureResult) {
        switch (kind) {
            case 0: {
                PendingFlash pendingFlash = (PendingFlash) this.target;
                FutureAdapter.Completer<Void> flashCompleter = pendingFlash.completer;
                if (flashCompleter != null) {
                    Integer num = (Integer) totalCaptureResult.getRequest().get(CaptureRequest.FLASH_MODE);
                    // FLASH_MODE 2 is the torch mode; complete once the request matches the wanted torch state
                    if ((num != null && num.intValue() == 2) == pendingFlash.torchEnabled) {
                        pendingFlash.completer.set(null);
                        pendingFlash.completer = null;
                    }
                }
                return false;
            }

            default:
                ControlState controlState = (ControlState) target;
                Object tag = totalCaptureResult.getRequest().getTag();
                FutureAdapter.Completer<Void> completer = null;
                Integer num;
                // Only a result whose request tag carries a "Camera2CameraControl" value equal to
                // the completer's hashCode completes it. Results from requests issued for an
                // earlier completer are ignored.
                if (controlState.completer != null && (tag instanceof RequestTags) && (num = (Integer) ((RequestTags) tag).tags.get("Camera2CameraControl")) != null && num.equals(controlState.completer.hashCode())) {
                    FutureAdapter.Completer<Void> pendingCompleter = controlState.completer;
                    // Cleared before set() runs, so the same completer is never completed twice.
                    controlState.completer = null;
                    completer = pendingCompleter;
                }
                if (completer != null) {
                    completer.set(null);
                }
                return false;
        }
    }

    public CaptureCallback(PendingFlash target) {
        kind = 0;
        this.target = target;
    }

    public CaptureCallback(ControlState target) {
        kind = 1;
        this.target = target;
    }
}
