/*
 * Drives the application API through a PageSession the way a page would, checking each answer by
 * the transaction id given to invokeApi. openApplicationSettings is checked twice. The first
 * call's started intent is inspected. The second call runs with activity checking switched on, so
 * no settings screen resolves. A final terminate call must leave the activity finishing.
 */
package jp.co.gallarix.hybridapp.appbase.api.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import jp.co.gallarix.hybridapp.appbase.api.PageSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application API. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void openApplicationSettingsShowsThisAppsDetailsAndTerminateEndsTheTaskAfterAnswering() throws Exception {
        PageSession page = PageSession.start();
        // Instance id a1 registered here is the target of every later invokeApi call in this test.
        page.initApi("application", "a1", "{}");

        page.invokeApi("a1", "openApplicationSettings", "t1", null);
        page.success("t1");
        // getNextStartedActivity pops the intent started by the t1 call, so it is read right after
        // that call answers.
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + page.activity.getPackageName(), settings.getDataString());

        // A device without a settings screen for it: error 1000.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.invokeApi("a1", "openApplicationSettings", "t2", null);
        assertEquals(1000, page.error("t2"));

        // Checked first so that the assertTrue after terminate shows that terminate ended the
        // activity, not one of the earlier calls.
        assertFalse(page.activity.isFinishing());
        page.invokeApi("a1", "terminate", "t3", null);
        page.success("t3");
        assertTrue(page.activity.isFinishing());
    }
}
