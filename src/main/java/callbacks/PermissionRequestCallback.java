/*
 * Answers a geolocation call once its permission request ends, looking only at the one permission
 * it asked for in the result map.
 */
package callbacks;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.Geolocation;

/**
 * Answers a permission request made for a call: success when the permission was granted, else
 * error 1000.
 */
public final class PermissionRequestCallback implements ApiExecutor.RequestPermissionResultCallback {
    public final Geolocation geolocation;
    public final String permission;
    public final String callbackId;

    public PermissionRequestCallback(Geolocation geolocation, String permission, String callbackId) {
        this.geolocation = geolocation;
        this.permission = permission;
        this.callbackId = callbackId;
    }

    @Override
    public void onResult(Map<String, Boolean> resultMap) {
        // Boolean.TRUE.equals treats a missing entry as not granted; for example, an empty map
        // answers 1000.
        if (Boolean.TRUE.equals(resultMap.get(permission))) {
            geolocation.fireEvent(callbackId);
        } else {
            geolocation.fail(callbackId, new ApiError(1000, null));
        }
    }
}
