/*
 * Runs the localstorage API through one page session. Items are set, read, counted, listed by
 * index and removed. The application's terminate and create are then called to check that a stored
 * item survives. Last come clear, migrate and a bad index.
 */
package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.PageSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The localstorage API as a page calls it, on the app's LevelDB store. */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {
    /**
     * Calls the instance named s and returns the first value of the success answer:
     * JSONObject.NULL when the page is answered a null, and null when the answer has no value.
     */
    private static Object call(PageSession page, String method, String tx, String args) throws Exception {
        page.invokeApi("s", method, tx, args);
        return page.success(tx).opt(0);
    }

    @Test
    public void itemsAreStoredListedRemovedAndKeptWhenTheAppIsCreatedAgain() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("localstorage", "s", "{}");

        call(page, "setItem", "t1", "{\"key\": \"b\", \"value\": \"two\"}");
        call(page, "setItem", "t2", "{\"key\": \"a\", \"value\": \"\u3042\"}");
        assertEquals("\u3042", call(page, "getItem", "t3", "{\"key\": \"a\"}"));
        assertEquals(2, call(page, "getLength", "t4", null));
        // b was set first, yet it sits at index 1, after a; an index past the end answers NULL.
        assertEquals("b", call(page, "getKey", "t5", "{\"index\": 1}"));
        assertEquals(JSONObject.NULL, call(page, "getKey", "t6", "{\"index\": 2}"));
        call(page, "removeItem", "t7", "{\"key\": \"a\"}");
        assertEquals(JSONObject.NULL, call(page, "getItem", "t8", "{\"key\": \"a\"}"));

        // The app's terminate closes the store and its create opens it again.
        BaseApplication app = (BaseApplication) page.activity.getApplication();
        app.onTerminate();
        app.onCreate();
        assertEquals("two", call(page, "getItem", "t9", "{\"key\": \"b\"}"));

        call(page, "clear", "t10", null);
        assertEquals(0, call(page, "getLength", "t11", null));
        // migrate answers success with no value.
        assertNull(call(page, "migrate", "t12", null));

        // A non-numeric index answers error 1.
        page.invokeApi("s", "getKey", "t14", "{\"index\": \"x\"}");
        assertEquals(1, page.error("t14"));
    }
}
