/*
 * Drives the geolocation API through a started page session under Robolectric, granting or
 * withholding location permissions and feeding positions through the shadow location manager.
 * Answers are read back by transaction name. The first test must run its steps in order: status, a
 * one-shot position, then a watch and its clearing. The later steps reuse the same instance and
 * count the scripts sent so far. The second test covers a denied permission request, bad watch
 * arguments, a timeout and a disabled location service.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.TimeUnit;

import jp.co.gallarix.hybridapp.appbase.api.PageSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** Authorization, current position, watches. */
@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
    /**
     * Builds a GPS fix that differs only by latitude, so each assertion can tell which simulated
     * fix reached the page; longitude and time are fixed values.
     */
    private static Location at(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(139.7);
        location.setTime(1700000000000L);
        return location;
    }

    /**
     * Counts the page's scripts that mention the text rather than the answers, so a count of 1
     * also proves that no later callback, such as a timeout error, mentioned the same transaction.
     */
    private static long count(PageSession page, String text) {
        return page.scripts.stream().filter(s -> s.contains(text)).count();
    }

    @Test
    public void currentPositionAndWatchAnswerTheProvidersLocations() throws Exception {
        PageSession page = PageSession.start();
        // Granted before the first call, so the status query below answers 0 and the position
        // calls reach the provider.
        shadowOf(page.activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE));
        page.initApi("geolocation", "g1", "{}");
        page.invokeApi("g1", "getAuthorizationStatus", "status", null);
        assertEquals(0, page.success("status").getInt(0));

        page.invokeApi("g1", "getCurrentPosition", "current", "{\"enableHighAccuracy\": true, \"timeout\": 5000}");
        // Simulated only after the request was made, so the answer has to come from the update
        // that follows it.
        locations.simulateLocation(at(35.6));
        JSONObject position = page.success("current").getJSONObject(0);
        assertEquals(35.6, position.getJSONObject("coords").getDouble("latitude"), 0);
        // Its timeout passes without a second answer.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // Six seconds is past the 5000 ms timeout; pump is called so that a callback queued by the
        // timeout would show up in the count below.
        page.pump();
        assertEquals(1, count(page, "current"));

        // The page chooses the watch id; it comes back as the success value and in every
        // onWatchPosition payload.
        page.invokeApi("g1", "watchPosition", "watch", "{\"watchId\": 7, \"enableHighAccuracy\": true}");
        assertEquals(7, page.success("watch").getInt(0));
        locations.simulateLocation(at(35.7));
        // Argument 1 of the page call carries the payload, which pairs the watch id with the
        // position.
        JSONObject watched = page.pageCall("onWatchPosition").getJSONObject(1);
        assertEquals(7, watched.getInt("watchId"));
        assertEquals(35.7, watched.getJSONObject("position").getJSONObject("coords").getDouble("latitude"), 0);

        page.invokeApi("g1", "clearWatch", "clear", "{\"watchId\": 7}");
        assertEquals(7, page.pageCall("onWatchStop").getJSONObject(1).getInt("watchId"));
        // A fix after clearWatch must not produce another onWatchPosition, so the count stays at
        // the one from 35.7.
        locations.simulateLocation(at(35.8));
        page.pump();
        assertEquals(1, count(page, "onWatchPosition"));
    }

    @Test
    public void deniedPermissionBadArgumentsAndLocationOffAnswerErrors() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("geolocation", "g2", "{}");
        page.invokeApi("g2", "requestAuthorization", "ask", null);
        // No permission is granted in this test, so requestAuthorization asks the activity; fine
        // location is the first permission requested.
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Answering the request with a denial makes the pending call answer error 1000.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(1000, page.error("ask"));

        // Granting now lets the following errors come from the arguments: a watchPosition without
        // watchId and a clearWatch for an id never watched both answer 1.
        shadowOf(page.activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        page.invokeApi("g2", "watchPosition", "noid", "{}");
        assertEquals(1, page.error("noid"));
        page.invokeApi("g2", "clearWatch", "unknown", "{\"watchId\": 3}");
        assertEquals(1, page.error("unknown"));
        // No fix is simulated, so after one second of idling the 100 ms timeout has passed and the
        // call answers 1002.
        page.invokeApi("g2", "getCurrentPosition", "late", "{\"timeout\": 100}");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page.pump();
        assertEquals(1002, page.error("late"));

        // With location turned off, the call answers 1001 without any looper idling before the
        // check.
        shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        page.invokeApi("g2", "getCurrentPosition", "off", "{}");
        assertEquals(1001, page.error("off"));
    }
}
