/*
 * Checks the globalization API with the device locale set to Japanese in Japan by the Config
 * qualifier. The first preferred language is checked for its codes, English names and currency,
 * while the locale and currency lists are checked only loosely, by size or by one member.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.gallarix.hybridapp.appbase.api.PageSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Globalization. */
@RunWith(RobolectricTestRunner.class)
public class GlobalizationTest {
    @Test
    @Config(qualifiers = "ja-rJP")
    public void preferredLanguagesDescribeTheDeviceLocalesWithTheirCurrency() throws Exception {
        PageSession page = PageSession.start();
        page.initApi("globalization", "g1", "{}");

        page.invokeApi("g1", "getPreferredLanguages", "t1", null);
        // The first argument of the answer is the list of preferred languages; only its first
        // entry is checked, and it matches the qualifier.
        JSONObject first = page.success("t1").getJSONArray(0).getJSONObject(0);
        assertEquals("ja", first.getString("languageCode"));
        assertEquals("Japanese", first.getString("language_en"));
        assertEquals("JP", first.getString("countryCode"));
        assertEquals("JPY", first.getString("currencyCode"));
        assertEquals("Japanese Yen", first.getString("currency_en"));

        page.invokeApi("g1", "getAvailableLocales", "t2", null);
        JSONArray locales = page.success("t2").getJSONArray(0);
        // A loose bound, so the test does not depend on the exact set of locales in the runtime.
        assertTrue(locales.length() > 100);
        page.invokeApi("g1", "getISOCurrencyCodes", "t3", null);
        assertTrue(page.success("t3").getJSONArray(0).toString().contains("\"EUR\""));
    }
}
