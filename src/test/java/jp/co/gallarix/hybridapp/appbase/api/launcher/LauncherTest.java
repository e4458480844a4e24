/*
 * Tests the launcher API by reading the intents it starts from the shadow activity and by
 * registering handler activities in the shadow package manager. One test covers openUrl with extra
 * headers, the canOpenUrl and canStartActivity checks, and argument errors. The other covers
 * startActivity with and without a result, with its extras and flags. It checks the answers for an
 * OK result, a cancel and bad arguments.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.api.PageSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The launcher API. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Registers an activity that accepts VIEW intents for one URL scheme, with the default
     * category that implicit VIEW intents are resolved against on Android.
     */
    private static void addViewer(PageSession page, String packageName, String className, String scheme) {
        ShadowPackageManager packageManager = shadowOf(page.activity.getPackageManager());
        ComponentName component = new ComponentName(packageName, className);
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void openUrlStartsAViewIntentWithItsHeadersAndCanOpenUrlSeesHandlersButNotTheFallback() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("launcher", "l1", "{}");

        page.invokeApi("l1", "openUrl", "t1", "{\"url\": \"https://example.com/a\", \"headers\": {\"X-Key\": \"v\"}}");
        page.success("t1");
        // The intent is taken off the shadow's queue, so later reads see only newer starts.
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
        // The headers object arrives as a Bundle under the browser headers extra, with one string
        // per header name.
        assertEquals("v", view.getBundleExtra("com.android.browser.headers").getString("X-Key"));

        addViewer(page, "com.example.browser", "com.example.browser.Main", "https");
        addViewer(page, "com.android.fallback", "com.android.fallback.Fallback", "other");
        // https has an ordinary handler and answers true. The other scheme is handled only by the
        // fallback package and answers false, the same as a scheme with no handler at all.
        page.invokeApi("l1", "canOpenUrl", "t2", "{\"url\": \"https://example.com/\"}");
        assertTrue(page.success("t2").getBoolean(0));
        page.invokeApi("l1", "canOpenUrl", "t3", "{\"url\": \"other:x\"}");
        assertFalse(page.success("t3").getBoolean(0));
        page.invokeApi("l1", "canOpenUrl", "t4", "{\"url\": \"none:x\"}");
        assertFalse(page.success("t4").getBoolean(0));
        // canStartActivity also answers false for data that only the fallback handles, but true
        // for an explicit class naming the app's own BaseActivity.
        page.invokeApi("l1", "canStartActivity", "t5", "{\"action\": \"android.intent.action.VIEW\", \"data\": \"other:y\"}");
        assertFalse(page.success("t5").getBoolean(0));
        page.invokeApi("l1", "canStartActivity", "t6", "{\"class\": \"" + BaseActivity.class.getName() + "\"}");
        assertTrue(page.success("t6").getBoolean(0));

        // A missing url, and headers given as a string instead of an object, both answer error 1.
        page.invokeApi("l1", "canOpenUrl", "t7", "{}");
        assertEquals(1, page.error("t7"));
        page.invokeApi("l1", "openUrl", "t8", "{\"url\": \"https://example.com/\", \"headers\": \"X-Key: v\"}");
        assertEquals(1, page.error("t8"));
        // With activity checking on, starting an intent that nothing resolves fails, so openUrl
        // for a scheme with no handler answers 1000.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.invokeApi("l1", "openUrl", "t9", "{\"url\": \"none:x\"}");
        assertEquals(1000, page.error("t9"));
    }

    @Test
    public void startActivityForResultAnswersTheReturnedDataAndExtras() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("launcher", "l2", "{}");

        // requestForResult makes the launch go through startActivityForResult. Flags are named
        // without the FLAG_ prefix, and each extra names its Java type, so the Long extra 7 is
        // read back with getLongExtra.
        page.invokeApi("l2", "startActivity", "t1", "{\"action\": \"x.PICK\", \"requestForResult\": true, \"flags\": [\"ACTIVITY_SINGLE_TOP\"],"
                + " \"extras\": [{\"type\": \"String\", \"name\": \"q\", \"value\": \"v\"}, {\"type\": \"Long\", \"name\": \"n\", \"value\": 7}]}");
        Intent request = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals("x.PICK", request.getAction());
        assertEquals("v", request.getStringExtra("q"));
        assertEquals(7L, request.getLongExtra("n", 0));
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        Intent result = new Intent().setData(Uri.parse("content://x/1")).putExtra("answer", 42);
        // Delivers the result as if the started activity had finished. The answer carries the
        // result's data URI and its extras with their types, so the int 42 comes back typed
        // Integer.
        shadowOf(page.activity).receiveResult(request, Activity.RESULT_OK, result);
        JSONObject answer = page.success("t1").getJSONObject(0);
        assertEquals("content://x/1", answer.getString("data"));
        JSONObject extra = answer.getJSONArray("extras").getJSONObject(0);
        assertEquals("Integer", extra.getString("type"));
        assertEquals("answer", extra.getString("name"));
        assertEquals(42, extra.getInt("value"));

        page.invokeApi("l2", "startActivity", "t2", "{\"action\": \"x.PICK\", \"requestForResult\": true}");
        request = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // A cancelled result answers error 1002 instead of success.
        shadowOf(page.activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(1002, page.error("t2"));

        // Without requestForResult this is a plain start, and it answers success without waiting
        // for a result.
        page.invokeApi("l2", "startActivity", "t3", "{\"action\": \"x.SEND\", \"data\": \"content://x/12\", \"type\": \"application/pdf\"}");
        page.success("t3");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("x.SEND", started.getAction());
        assertEquals("content://x/12", started.getDataString());
        assertEquals("application/pdf", started.getType());
        // Each of these answers error 1: the extra type Int, which is not accepted, a
        // requestForResult that is a string rather than a boolean, and an unknown flag name.
        page.invokeApi("l2", "startActivity", "t4", "{\"action\": \"x.SEND\", \"extras\": [{\"type\": \"Int\", \"name\": \"a\", \"value\": 1}]}");
        assertEquals(1, page.error("t4"));
        page.invokeApi("l2", "startActivity", "t5", "{\"action\": \"x.SEND\", \"requestForResult\": \"yes\"}");
        assertEquals(1, page.error("t5"));
        page.invokeApi("l2", "startActivity", "t6", "{\"action\": \"x.SEND\", \"flags\": [\"ACTIVITY_SIDEWAYS\"]}");
        assertEquals(1, page.error("t6"));
    }
}
