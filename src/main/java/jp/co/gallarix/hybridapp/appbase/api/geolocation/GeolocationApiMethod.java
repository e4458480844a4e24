/*
 * Implements the five geolocation script methods, choosing behaviour by the methodId given at
 * registration. Ids 0 and 1 come through the no-argument invoke; ids 2 to 4 come through the
 * options invoke. Each path validates input and checks authorization and location settings. It
 * then answers the callback through geolocation's fireEvent, fail or failWithCode, or hands that
 * job to a listener. Error 1 marks bad options, and 1000 follows a non-zero authorization status
 * or a SecurityException. Both invoke methods return true for every id.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.Manifest;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Looper;
import android.util.SparseArray;

import androidx.core.location.LocationManagerCompat;

import callbacks.PermissionRequestCallback;

import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.CallbackDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeolocationApiMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {

    /**
     * Selects the branch in both invoke methods. Unmatched ids fall to the default branch, which
     * is requestAuthorization in the first invoke and clearWatch in the second.
     */
    public final int methodId;
    public final Geolocation geolocation;

    public GeolocationApiMethod(Geolocation geolocation, int methodId) {
        super();
        this.methodId = methodId;
        this.geolocation = geolocation;
    }

    @Override
    public boolean invoke(String callbackId) {
        switch (methodId) {
        // Replies with the numeric status from checkAuthorizationStatus.
        case 0: {
            //@formatter:off
            geolocation.fireEvent(callbackId, geolocation.checkAuthorizationStatus());
            //@formatter:on
        }
            break;
        // Status 4 with a known permission starts a system permission request and leaves the reply
        // to PermissionRequestCallback. Every other status is answered immediately below.
        default: {
            final int status = geolocation.checkAuthorizationStatus();
            if (4 == status) {
                final String permission = geolocation.getRequiredPermission();
                if (null != permission) {
                    final String[] permissions = new String[] {permission};
                    final PermissionRequestCallback callback = new PermissionRequestCallback(geolocation, permission, callbackId);

                    final WeakReference<ApiBridge> bridgeRef = geolocation.bridgeRef;
                    // The bridge is held only weakly, so it may already be gone; in that case no
                    // request is made.
                    final ApiBridge bridge = null != bridgeRef ? bridgeRef.get() : null;
                    if (null != bridge) {
                        bridge.requestPermissions(permissions, new CallbackDispatcher(callback));
                    }
                    break;
                }
            }

            // For example, status 0 succeeds with no value, while status 1 or 5 fails with 1000.
            if (0 == status) {
                geolocation.fireEvent(callbackId);
            } else {
                geolocation.fail(callbackId, new ApiError(1000, null));
            }
        }
            break;
        }
        return true;
    }

    @Override
    public boolean invoke(String callbackId, JSONObject options) {
        switch (methodId) {
        case 2: {
            try {
                // Missing options take their defaults. A timeout of Long.MAX_VALUE means
                // SingleUpdateListener posts no timeout at all.
                final boolean enableHighAccuracy = JSONUtilities.getOptionalBoolean(options, "enableHighAccuracy", false).get();
                final long timeout = JSONUtilities.getOptionalLong(options, "timeout", Long.MAX_VALUE).get();
                final long maximumAge = JSONUtilities.getOptionalLong(options, "maximumAge", Long.MAX_VALUE).get();

                // Zero is accepted here, so timeout 0 posts the timeout task with no delay. Only
                // negative values fail with error 1.
                if ((0 > timeout) || (0 > maximumAge)) {
                    geolocation.fail(callbackId, new ApiError(1, null));
                    break;
                }

                if (0 != geolocation.checkAuthorizationStatus()) {
                    geolocation.fail(callbackId, new ApiError(1000, null));
                    break;
                }

                final LocationManager locationManager = geolocation.locationManager;
                // Fails with 1001 when location is turned off on the device.
                if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
                    geolocation.failWithCode(callbackId, 1001);
                    break;
                }

                final boolean isFineLocationAllowed = geolocation.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);

                // Fine accuracy and high power are chosen only when high accuracy is requested and
                // fine permission is held. Otherwise the request uses coarse accuracy and medium
                // power.
                final Criteria criteria = new Criteria();
                criteria.setAccuracy((enableHighAccuracy && isFineLocationAllowed) ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement((enableHighAccuracy && isFineLocationAllowed) ? Criteria.POWER_HIGH : Criteria.POWER_MEDIUM);
                criteria.setSpeedRequired(true);
                criteria.setBearingRequired(true);
                criteria.setAltitudeRequired(true);
                criteria.setCostAllowed(true);

                try {
                    // The main looper delivers both the fix and the timeout, so the listener and
                    // its timeout task never run at the same time.
                    Looper looper = Looper.getMainLooper();
                    locationManager.requestSingleUpdate(criteria, geolocation.new SingleUpdateListener(callbackId, looper, timeout), looper);
                } catch (SecurityException e) {
                    geolocation.fail(callbackId, new ApiError(1000, null));
                }
            } catch (JSONException | NoSuchElementException e) {
                geolocation.fail(callbackId, new ApiError(1, null));
            }
        }
            break;
        case 3: {
            try {
                // watchId is required; unlike the other options, it is read without a default.
                final int watchId = JSONUtilities.getOptionalInt(options, "watchId").get();
                final boolean enableHighAccuracy = JSONUtilities.getOptionalBoolean(options, "enableHighAccuracy", false).get();
                final long timeout = JSONUtilities.getOptionalLong(options, "timeout", Long.MAX_VALUE).get();
                final long maximumAge = JSONUtilities.getOptionalLong(options, "maximumAge", Long.MAX_VALUE).get();
                // interval is in milliseconds and defaults to 30 s. distance is in meters and
                // defaults to 0.
                final long interval = JSONUtilities.getOptionalLong(options, "interval", 30 * 1000L).get();
                final double distance = JSONUtilities.getOptionalDouble(options, "distance", 0.0).get();

                // This check is stricter than getCurrentPosition's. timeout and interval must be
                // positive, so timeout 0 or interval 0 fails with error 1, while distance 0 and
                // watchId 0 pass.
                if ((0 >= timeout) || (0 > maximumAge) || (0 >= interval) || (0 > distance) || (0 > watchId)) {
                    geolocation.fail(callbackId, new ApiError(1, null));
                    break;
                }

                if (0 != geolocation.checkAuthorizationStatus()) {
                    geolocation.fail(callbackId, new ApiError(1000, null));
                    break;
                }

                final LocationManager locationManager = geolocation.locationManager;
                if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
                    geolocation.failWithCode(callbackId, 1001);
                    break;
                }

                final boolean isFineLocationAllowed = geolocation.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);

                final Criteria criteria = new Criteria();
                criteria.setAccuracy((enableHighAccuracy && isFineLocationAllowed) ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement((enableHighAccuracy && isFineLocationAllowed) ? Criteria.POWER_HIGH : Criteria.POWER_MEDIUM);
                criteria.setSpeedRequired(true);
                criteria.setBearingRequired(true);
                criteria.setAltitudeRequired(true);
                criteria.setCostAllowed(true);

                try {
                    Looper looper = Looper.getMainLooper();
                    // The listener is built before the request, so its timeout starts counting at
                    // this point.
                    final Geolocation.LocationUpdatesListener listener = geolocation.new LocationUpdatesListener(callbackId, watchId, looper, timeout);
                    locationManager.requestLocationUpdates(interval, (float)distance, criteria, listener, looper);

                    // Stored only after the update request succeeds. An existing watch with the
                    // same watchId is stopped and replaced.
                    final SparseArray<Geolocation.LocationUpdatesListener> locationListeners = geolocation.locationListeners;
                    final Geolocation.LocationUpdatesListener previous = locationListeners.get(watchId);
                    if (null != previous) {
                        previous.stopWatching();
                    }
                    locationListeners.put(watchId, listener);
                    // The success reply carries the watchId, which script later passes to
                    // clearWatch.
                    geolocation.fireEvent(callbackId, watchId);
                } catch (SecurityException e) {
                    geolocation.fail(callbackId, new ApiError(1000, null));
                }
            } catch (JSONException | NoSuchElementException e) {
                geolocation.fail(callbackId, new ApiError(1, null));
            }
        }
            break;
        // This is clearWatch. stopWatching tells script through onWatchStop, while a negative or
        // unknown watchId fails with error 1.
        default: {
            try {
                final int watchId = JSONUtilities.getOptionalInt(options, "watchId").get();

                if (0 > watchId) {
                    geolocation.fail(callbackId, new ApiError(1, null));
                    break;
                }

                final Geolocation.LocationUpdatesListener listener = geolocation.locationListeners.get(watchId);
                if (null != listener) {
                    listener.stopWatching();
                } else {
                    geolocation.fail(callbackId, new ApiError(1, null));
                }
            } catch (JSONException | NoSuchElementException e) {
                geolocation.fail(callbackId, new ApiError(1, null));
            }
        }
            break;
        }
        return true;
    }
}
