/*
 * Applies, on the UI thread, the two Device changes that report a value afterwards: a requested
 * screen orientation (mode 0) and window brightness attributes (mode 1). Each constructor sets the
 * mode and packs its arguments into shared generic fields. run casts those fields back according
 * to the mode, applies the change, and only then fires the callback.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public final class DeviceUiAction implements Runnable {

    @SuppressWarnings("FieldCanBeLocal")
    public final Device device;
    @SuppressWarnings("FieldCanBeLocal")
    public final Object target;
    /**
     * intArg holds the orientation constant in mode 0 and the brightness level (1–100) in mode 1.
     * extraArg holds the orientation name in mode 0 and the LayoutParams in mode 1.
     */
    public final int mode, intArg;
    @SuppressWarnings("FieldCanBeLocal")
    public final String stringArg;
    public final Object extraArg;

    public DeviceUiAction(Device device, Activity activity, int orientation, String callbackName, String orientationName) {
        this.mode = 0;
        this.device = device;
        this.target = activity;
        this.intArg = orientation;
        this.stringArg = callbackName;
        this.extraArg = orientationName;
    }

    public DeviceUiAction(Device device, Window window, WindowManager.LayoutParams params, String callbackName, int level) {
        this.mode = 1;
        this.device = device;
        this.target = window;
        this.extraArg = params;
        this.stringArg = callbackName;
        this.intArg = level;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Activity a = (Activity) target;
                a.setRequestedOrientation(intArg);
                device.fireEvent(stringArg, (String) extraArg);
                break;
            }
            case 1: {
                Window w = (Window) target;
                // Firing the level after setAttributes means the caller hears it only once it is
                // in effect.
                w.setAttributes((WindowManager.LayoutParams) extraArg);
                device.fireEvent(stringArg, intArg);
                break;
            }
        }
    }
}
