/*
 * Checks that fillBundle stores a JSON array of whole and fractional numbers, including one past
 * int range, as a single double array under the same key.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertArrayEquals;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON to Bundle conversion that launcher.openUrl's headers go through. */
@RunWith(RobolectricTestRunner.class)
public class JSONUtilitiesTest {
    @Test
    public void anArrayMixingWholeAndDecimalNumbersBecomesADoubleArray() throws Exception {
        Bundle bundle = new Bundle();
        JSONUtilities.fillBundle(bundle, new JSONObject("{\"n\": [1, 2.5, 3000000000]}"));
        // Delta 0 requires exact values; 3000000000 exceeds Integer.MAX_VALUE yet is held exactly
        // as a double.
        assertArrayEquals(new double[] {1, 2.5, 3000000000.0}, bundle.getDoubleArray("n"), 0);
    }
}
