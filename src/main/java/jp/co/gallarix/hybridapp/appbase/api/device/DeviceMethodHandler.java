/*
 * Implements every Device script method, one instance per registered name, with the mode field
 * choosing the branch. The no-argument invoke handles display info (0), reading brightness (2)
 * and, for any other mode, resetting brightness. The object-argument invoke handles keep-screen-on
 * (1), setting brightness (3), beep (5), vibration (6) and, for any other mode, orientation.
 * Window changes are posted to the UI thread, sometimes through DeviceUiAction. Results go back
 * through fireEvent, or through fail with a numeric error code, on the given callback name. Both
 * invoke methods return true on every path.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.IVibratorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mode sent to the overload it was not registered for lands in that overload's default branch.
 */
public final class DeviceMethodHandler implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    private final int mode;
    private final Device device;

    public DeviceMethodHandler(Device device, int mode) {
        this.mode = mode;
        this.device = device;
    }

    @Override
    public boolean invoke(String callbackName) {
        switch (mode) {
            case 0: {
                HashMap<String, Object> info = new HashMap<>();
                WindowManager windowManager = ((Activity) device.context).getWindowManager();
                DisplayMetrics metrics = new DisplayMetrics();
                Display defaultDisplay = windowManager.getDefaultDisplay();
                int rotation = defaultDisplay.getRotation();
                String orientation;
                // Orientation is derived from rotation alone: 0 and 180 degrees give portrait, 90
                // and 270 give landscape.
                switch (rotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        orientation = "portrait";
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        orientation = "landscape";
                        break;
                    default:
                        orientation = "unspecified";
                        break;
                }
                info.put("orientation", orientation);
                defaultDisplay.getMetrics(metrics);
                // getMetrics has filled the metrics object: width and height are in pixels, and
                // density is the scaled density.
                info.put("width", metrics.widthPixels);
                info.put("height", metrics.heightPixels);
                info.put("density", metrics.scaledDensity);
                // preferredOrientation is a fixed list and is not read from the activity.
                ArrayList<String> preferredOrientation = new ArrayList<>();
                preferredOrientation.add("portrait");
                preferredOrientation.add("landscape");
                info.put("preferredOrientation", preferredOrientation);
                device.fireEvent(callbackName, info);
                break;
            }
            case 2: {
                float screenBrightness = ((Activity) device.context).getWindow().getAttributes().screenBrightness;
                // a negative value means the brightness is not overridden by this window
                if (0.0F <= screenBrightness) {
                    // Brightness is stored as a fraction from 0.0 to 1.0 and reported as a
                    // percentage: 0.456 becomes 46. Without an override, error 3 is sent instead.
                    device.fireEvent(callbackName, Math.round(screenBrightness * 100.0F));
                } else {
                    device.fail(callbackName, new ApiError(3, null));
                }
                break;
            }
            default: {
                // Mode 4 does what Device.resetWindowBrightness does, and also fires the callback
                // after the attributes are applied.
                final Activity activity = (Activity) device.context;
                final Window window = activity.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                activity.runOnUiThread(() -> {
                    window.setAttributes(layoutParams);
                    device.fireEvent(callbackName);
                });
                break;
            }
        }
        return true;
    }

    @Override
    public boolean invoke(String callbackName, JSONObject args) {
        switch (mode) {
            case 1: {
                try {
                    // A missing or non-boolean "on" is ignored, and the callback still fires with
                    // the flag unchanged. When "on" is valid, the callback can fire before the UI
                    // thread applies the flag.
                    boolean on = args.getBoolean("on");
                    Activity activity = (Activity) device.context;
                    activity.runOnUiThread(() -> {
                        if (on) {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                } catch (JSONException ignore) {}
                device.fireEvent(callbackName);
                break;
            }
            case 3: {
                try {
                    // The level is clamped to 1–100: 0 becomes 1, a brightness of 0.01, and 250
                    // becomes 100.
                    int level = Math.min(Math.max(args.getInt("level"), 1), 100);
                    Activity activity = (Activity) device.context;
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.screenBrightness = level / 100.0F;
                    // The UI action applies the attributes, then reports the clamped level.
                    activity.runOnUiThread(new DeviceUiAction(device, window, layoutParams, callbackName, level));
                } catch (JSONException e) {
                    device.fail(callbackName, new ApiError(1, null));
                }
                break;
            }
            case 5: {
                // A running beep is stopped first, its sound included, so at most one beeper task
                // exists.
                if (device.beeperTask != null) {
                    device.beeperTask.ringtone.stop();
                }
                device.cancelBeeper();
                try {
                    // At least one beep is played. A missing "times" starts nothing, yet the
                    // callback still fires after any earlier beep has been stopped.
                    int times = Math.max(args.getInt("times"), 1);
                    Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(device.context.getApplicationContext(), defaultUri);
                    (device.beeperTask = new Device.BeeperTask(ringtone, times)).execute();
                } catch (JSONException ignore) {}
                device.fireEvent(callbackName);
                break;
            }
            case 6: {
                long milliseconds;
                long[] pattern;
                try {
                    // "milliseconds" may be an integer, a long or an array of durations. Any other
                    // type, for example a fractional number, fails with code 1.
                    Object value = args.get("milliseconds");
                    if (value instanceof Integer) {
                        milliseconds = (Integer) value;
                        pattern = null;
                    } else if (value instanceof Long) {
                        milliseconds = (Long) value;
                        pattern = null;
                    } else if (value instanceof JSONArray) {
                        JSONArray array = (JSONArray) value;
                        int length = array.length();
                        // the pattern starts with a zero delay before the first vibration
                        pattern = new long[length + 1];
                        pattern[0] = 0L;
                        int i = 0;
                        while (i < length) {
                            long duration = array.getLong(i);
                            // Any non-positive duration discards the whole pattern, so the device
                            // falls back to one 1000 ms vibration.
                            if (0L >= duration) {
                                pattern = null;
                                break;
                            }
                            i++;
                            pattern[i] = duration;
                        }
                        milliseconds = 1000L;
                    } else {
                        device.fail(callbackName, new ApiError(1, null));
                        return true;
                    }
                } catch (JSONException e) {
                    device.fail(callbackName, new ApiError(1, null));
                    return true;
                }
                // Vibration goes through the plugin registered as "vibrator"; if that plugin is
                // absent or is not an IVibratorPlugin, error 5 is sent.
                IPluginBase base = PluginManager.getInstance().getPlugin("vibrator");
                if (base instanceof IVibratorPlugin) {
                    IVibratorPlugin plugin = (IVibratorPlugin) base;
                    if (pattern == null) {
                        plugin.vibrate(milliseconds);
                    } else {
                        plugin.vibratePattern(pattern);
                    }
                    device.fireEvent(callbackName);
                } else {
                    device.fail(callbackName, new ApiError(5, null));
                }
                break;
            }
            default: {
                String orientation;
                try {
                    // Orientation is required; a missing value, or any string other than the three
                    // below, fails with code 1.
                    orientation = JSONUtilities.getOptionalString(args, "orientation").get();
                } catch (JSONException | NoSuchElementException e) {
                    device.fail(callbackName, new ApiError(1, null));
                    return true;
                }
                int requestedOrientation;
                switch (orientation) {
                    case "unspecified":
                        // "unspecified" maps to fully sensor-driven rotation, while portrait and
                        // landscape use the sensor variants that allow either rotation of that
                        // orientation.
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                        break;
                    case "portrait":
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                        break;
                    case "landscape":
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                        break;
                    default:
                        device.fail(callbackName, new ApiError(1, null));
                        return true;
                }
                Activity activity = (Activity) device.context;
                // The callback receives the orientation name once the request has been made on the
                // UI thread.
                activity.runOnUiThread(new DeviceUiAction(device, activity, requestedOrientation, callbackName, orientation));
                break;
            }
        }
        return true;
    }
}
