/*
 * Answers a pending WebView geolocation prompt for one origin from the result Map of a runtime
 * permission request.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.Manifest;
import android.webkit.GeolocationPermissions;

import java.util.Map;

public final class GeolocationPermissionHandler implements ContentsFragment.OnRequestPermissionsResultHandler {
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    public GeolocationPermissionHandler(final GeolocationPermissions.Callback callback, final String origin) {
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public final void onRequestPermissionsResult(final Map map) {
        final GeolocationPermissions.Callback callback = this.callback;
        final String origin = this.origin;

        // Only the fine-location entry counts. A missing or null entry is treated as denied.
        final Boolean isGranted = (Boolean) map.get(Manifest.permission.ACCESS_FINE_LOCATION);

        // The final false asks WebView not to retain the decision for later requests from this
        // origin.
        callback.invoke(origin, null != isGranted && isGranted, false);
    }
}
