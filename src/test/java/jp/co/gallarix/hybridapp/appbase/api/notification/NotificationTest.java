/*
 * Checks through a page session that the notification API's showNotificationSettings starts the
 * system's per-app notification settings, with this package name as the extra, and answers success
 * with no values. It then checks that the call answers error code -1 once no activity can take
 * that intent. invokeApi reaches the API object that initApi created under the same id, n1.
 */
package jp.co.gallarix.hybridapp.appbase.api.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.PageSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's notification settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Test
    public void showNotificationSettingsStartsTheSettingsOrAnswersErrorWhenNoneHandlesIt() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("notification", "n1", "{}");

        page.invokeApi("n1", "showNotificationSettings", "t1", null);
        // An answer array of length 0 is a success that carries no result value.
        assertEquals(0, page.success("t1").length());
        // Robolectric records the started intent instead of opening anything, so the test reads it
        // back here.
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(page.activity.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // With no settings activity to resolve, the call answers an error without an object.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        // After checkActivities(true), Robolectric throws when starting an intent that nothing
        // resolves, and under Robolectric nothing resolves the settings action.
        page.invokeApi("n1", "showNotificationSettings", "t2", null);
        assertEquals(-1, page.error("t2"));
    }
}
