/*
 * Provides position lookup, continuous watching and permission status to script through the
 * LocationManager service. GeolocationApiMethod drives it. A one-shot request uses
 * SingleUpdateListener with a SingleUpdateTimeoutTask posted on a Handler. A watch uses
 * LocationUpdatesListener with a TimeoutHandler message and is kept in locationListeners under its
 * watchId. Both listener kinds reach back into this instance for locationManager, the script
 * callbacks and the watch table. Pausing or resuming the executor stops every active watch.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Geolocation extends ApiExecutor {

    /**
     * Builds a reply shaped as {coords, timestamp}. The timestamp is location.getTime() in
     * milliseconds, formatted by JSONUtilities.dateFormat. Heading comes from getBearing and speed
     * from getSpeed.
     */
    public static Map locationToMap(Location location) {
        final Map<String, Object> coords = new HashMap<>();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("altitude", location.getAltitude());
        coords.put("accuracy", location.getAccuracy());
        // Vertical accuracy exists from API 26; below it altitudeAccuracy is left out.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            coords.put("altitudeAccuracy", location.getVerticalAccuracyMeters());
        }
        coords.put("heading", location.getBearing());
        coords.put("speed", location.getSpeed());

        final Map<String, Object> position = new HashMap<>();
        position.put("coords", coords);

        final Date date = new Date(location.getTime());
        position.put("timestamp", JSONUtilities.dateFormat.format(date));

        return position;
    }

    /**
     * Holds the active watches keyed by watchId. Entries are added only after a successful update
     * request and are removed by stopWatching.
     */
    public final SparseArray<LocationUpdatesListener> locationListeners = new SparseArray<>();
    /**
     * Stays null when the location service is not a LocationManager.
     */
    public LocationManager locationManager = null;

    /**
     * Prefers fine over coarse. With both allowed it returns fine; with only coarse it returns
     * coarse; with neither it returns null.
     */
    public final String getRequiredPermission() {
        final boolean isCoarseLocationAllowed = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        final boolean isFineLocationAllowed = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        return isFineLocationAllowed ? Manifest.permission.ACCESS_FINE_LOCATION
                                     : isCoarseLocationAllowed ? Manifest.permission.ACCESS_COARSE_LOCATION : null;
    }

    /**
     * Requires context to be an Activity, since it casts to one and asks it whether to show a
     * rationale. Status is 5 when getRequiredPermission returns null, 0 when that permission is
     * granted, 1 when a rationale should be shown, and 4 otherwise.
     */
    public final int checkAuthorizationStatus() {
        final Activity activity = (Activity)context;

        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        final int status;
        final String permission = getRequiredPermission();
        if (null == permission) {
            status = 5;
        } else if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, permission)) {
            status = 0;
        } else {
            status = activity.shouldShowRequestPermissionRationale(permission) ? 1 : 4;
        }

        return status;
    }

    /**
     * Looks up the location service before registering methods. getAuthorizationStatus and
     * requestAuthorization are registered without permissions; the two position methods are
     * registered with the permission list.
     */
    @SuppressLint("MissingPermission")
    public Geolocation(Context context) {
        super(context);

        final Object systemService = context.getSystemService(Context.LOCATION_SERVICE);
        if (systemService instanceof LocationManager) {
            locationManager = (LocationManager)systemService;
        }

        // The permission is read once here, so getCurrentPosition and watchPosition keep this list
        // even if permissions change later.
        final String permission = getRequiredPermission();
        final String[] requiredPermissions = {permission};

        registerNoArgMethod("getAuthorizationStatus", new GeolocationApiMethod(this, 0));
        registerNoArgMethod("requestAuthorization", new GeolocationApiMethod(this, 1));
        //@formatter:off
        registerObjectMethodWithPermissions("getCurrentPosition", new GeolocationApiMethod(this, 2), requiredPermissions);
        registerObjectMethodWithPermissions("watchPosition", new GeolocationApiMethod(this, 3), requiredPermissions);
        registerObjectMethod("clearWatch", new GeolocationApiMethod(this, 4));
        //@formatter:on
    }

    /**
     * Resuming stops every watch, and each one reports onWatchStop to script. Script must call
     * watchPosition again to get further updates.
     */
    @Override
    public void onResume() {
        // stopping a listener removes it from the array, so walk it from the end
        final int size = locationListeners.size();
        for (int i = size - 1; 0 <= i; --i) {
            final int watchId = locationListeners.keyAt(i);

            final LocationUpdatesListener listener = locationListeners.get(watchId);
            if (null != listener) {
                listener.stopWatching();
            }
        }
        locationListeners.clear();
    }

    /**
     * Pausing does the same as resuming, so no watch survives a pause.
     */
    @Override
    public void onPause() {
        // stopping a listener removes it from the array, so walk it from the end
        final int size = locationListeners.size();
        for (int i = size - 1; 0 <= i; --i) {
            final int watchId = locationListeners.keyAt(i);

            final LocationUpdatesListener listener = locationListeners.get(watchId);
            if (null != listener) {
                listener.stopWatching();
            }
        }
        locationListeners.clear();
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Answers one getCurrentPosition call. Whichever runs first, the first fix or the timeout
     * task, replies and unregisters this listener.
     */
    public class SingleUpdateListener implements LocationListener {
        public final String callbackId;
        public final Handler handler;
        public final Runnable task;

        @Override
        public void onLocationChanged(Location location) {
            // The posted timeout is dropped so that it does not answer the call a second time.
            handler.removeCallbacks(task);
            fireEvent(callbackId, locationToMap(location));
            // Unregisters after replying so that later fixes cannot answer the call again.
            locationManager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        /**
         * For example, timeout 5000 posts the task to run after 5 s. The default Long.MAX_VALUE
         * fails the check below, so no timeout is posted and the call waits for a fix.
         */
        public SingleUpdateListener(String callbackId, Looper looper, long timeout) {
            this.callbackId = callbackId;

            // The timeout runs on the given looper; GeolocationApiMethod passes the main looper,
            // the same one that delivers the fixes.
            handler = new Handler(looper);
            task = new SingleUpdateTimeoutTask(SingleUpdateListener.this, callbackId);
            // a delay that would overflow the uptime clock means no timeout
            if (timeout < Long.MAX_VALUE - SystemClock.uptimeMillis()) {
                handler.postDelayed(task, timeout);
            }
        }

        /**
         * Gives SingleUpdateTimeoutTask, a separate class, access to the enclosing Geolocation.
         */
        Geolocation getGeolocation() {
            return Geolocation.this;
        }
    }


    /**
     * Delivers every fix for one watch to script as onWatchPosition, tagged with its watchId.
     */
    public class LocationUpdatesListener implements LocationListener {

        /**
         * Handles only message 100. It fails the pending call with 1002 if no fix has arrived yet,
         * then ends the watch in either case.
         */
        public class TimeoutHandler extends Handler {
            public TimeoutHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                case 100:
                    if (null != callbackId) {
                        Geolocation.this.failWithCode(callbackId, 1002);
                        callbackId = null;
                    }

                    stopWatching();
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Holds the watchPosition callback until the first fix or the timeout, then becomes null,
         * so the timeout path answers the call at most once.
         */
        public String callbackId;
        public final int watchId;
        public final TimeoutHandler timeoutHandler;

        /**
         * Cancels the timeout, unregisters from the LocationManager, drops the table entry and
         * notifies script with onWatchStop. It is called on clearWatch, on replacement of the same
         * watchId, on timeout, and on pause or resume.
         */
        public void stopWatching() {
            timeoutHandler.removeMessages(100);
            locationManager.removeUpdates(LocationUpdatesListener.this);
            locationListeners.remove(watchId);
            final Map<String, Integer> event = new HashMap<>();
            event.put("watchId", watchId);
            invokeScript("onWatchStop", event);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Message 100 is removed on every fix and never sent again, so the timeout can only
            // fire before the first fix.
            timeoutHandler.removeMessages(100);

            // A fix means the call has succeeded, so nothing left can fail it any more.
            callbackId = null;
            final Map<String, Object> event = new HashMap<>();
            event.put("watchId", watchId);
            event.put("position", locationToMap(location));
            invokeScript("onWatchPosition", event);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        public LocationUpdatesListener(String callbackId, int watchId, Looper looper, long timeout) {
            this.callbackId = callbackId;
            this.watchId = watchId;

            timeoutHandler = new TimeoutHandler(looper);
            // a delay that would overflow the uptime clock means no timeout
            if (timeout < Long.MAX_VALUE - SystemClock.uptimeMillis()) {
                timeoutHandler.sendEmptyMessageDelayed(100, timeout);
            }
        }
    }
}
