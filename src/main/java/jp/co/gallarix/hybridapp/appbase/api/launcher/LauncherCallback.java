/*
 * Reports a started activity's outcome back through the Launcher under one callback id. On a
 * result it builds a map with the intent's data URI string under "data" and its extras, converted
 * by Launcher.extrasToList, under "extras", leaving out either one when absent. It then fires the
 * map as an event, or fires null when there is no result intent. A failure always reports ApiError
 * 1002, ignoring the error code and exception.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

class LauncherCallback implements ApiExecutor.ActivityResultCallback {

    public final Launcher launcher;
    public final String callbackId;

    public LauncherCallback(Launcher launcher, String callbackId) {
        this.launcher = launcher;
        this.callbackId = callbackId;
    }

    @Override
    public void onResult(Intent result) {
        HashMap<String, Object> data = null;
        if (result != null) {
            data = new HashMap<>();

            String dataString = result.getDataString();
            if (dataString != null) {
                data.put("data", dataString);
            }

            List<Object> extras = Launcher.extrasToList(result.getExtras());
            if (extras != null) {
                data.put("extras", extras);
            }
        }
        launcher.fireEvent(callbackId, data);
    }

    @Override
    public void onFailure(int error, Exception ex) {
        launcher.fail(callbackId, new ApiError(1002, null));
    }

}
