/*
 * Stores a string through the preferences API and reads it back under the same key, so quotes, a
 * backslash and a newline must survive both directions. An unset key reads as JSON null. setValue
 * without a value answers error 1.
 */
package jp.co.gallarix.hybridapp.appbase.api.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.gallarix.hybridapp.appbase.api.PageSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The preferences API. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void setValueThenGetValueAnswersItMissingArgumentsAnswerError1() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("preferences", "p1", "{}");

        // After Java and JSON unescaping, the stored value is: say "hi" \ now, a line break, next.
        page.invokeApi("p1", "setValue", "t1", "{\"key\": \"k\", \"value\": \"say \\\"hi\\\" \\\\ now\\nnext\"}");
        assertEquals(0, page.success("t1").length());
        page.invokeApi("p1", "getValue", "t2", "{\"key\": \"k\"}");
        assertEquals("say \"hi\" \\ now\nnext", page.success("t2").getString(0));

        page.invokeApi("p1", "getValue", "t3", "{\"key\": \"unset\"}");
        assertTrue(page.success("t3").isNull(0));

        page.invokeApi("p1", "setValue", "t5", "{\"key\": \"k\"}");
        assertEquals(1, page.error("t5"));
    }
}
