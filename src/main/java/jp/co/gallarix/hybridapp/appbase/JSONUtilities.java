package jp.co.gallarix.hybridapp.appbase;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods to improve code readability for the JSON API.
 */
public final class JSONUtilities {
    /**
     * Locale.US keeps the digits and field text independent of the device locale.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

    /**
     * {@link JSONObject::getBoolean(String)} is throw a JSONException if the specified key does not exist.
     * This method checks if the key exists and returns the value as an Option<Boolean> type if it exists, while
     * returning the specified default value if the key does not exist.
     *
     * @param json       The JSONObject instance to retrive by key.
     * @param key        A string that specifies the key of the value you want to get.
     * @param defaultVal A boolean value to be returned if the specified key does not exist.
     * @return An Option<Boolean> object containing the boolean value if the specified key exists, or the specified
     * default value if it does not exist.
     */
    public static @NonNull
    Option<Boolean> getOptionalBoolean(@NonNull JSONObject json, @NonNull String key, boolean defaultVal)
            throws JSONException
    {
        Option<Boolean> result;

        // A missing key yields the default. A present value that getBoolean cannot read still
        // throws a JSONException, which callers answer as a bad argument.
        if (json.has(key)) {
            result = new PresentOption<>(json.getBoolean(key));
        }
        else {
            // The default is wrapped as present, so isPresent() cannot tell a missing key from
            // a stored value.
            result = new PresentOption<>(defaultVal);
        }

        return result;
    }

    /**
     * {@link JSONObject::getDouble(String)} is throw a JSONException if the specified key does not exist.
     * This method checks if the key exists and returns the value as an Option<Double> type if it exists, while
     * returning the specified default value if the key does not exist.
     *
     * @param json       The JSONObject instance to retrive by key.
     * @param key        A string that specifies the key of the value you want to get.
     * @param defaultVal A double value to be returned if the specified key does not exist.
     * @return An Option<Double> object containing the double value if the specified key exists, or the specified
     * default value if it does not exist.
     * @throws JSONException If the value is not a Float or a Double, or if it cannot be converted to a double.
     */
    public static @NonNull
    Option<Double> getOptionalDouble(@NonNull JSONObject json, @NonNull String key, double defaultVal)
            throws JSONException
    {
        Option<Double> result;

        if (json.has(key)) {
            result = new PresentOption<>(json.getDouble(key));
        }
        else {
            result = new PresentOption<>(defaultVal);
        }

        return result;
    }

    /**
     * {@link JSONObject::getInt(String)} is throw a JSONException if the specified key does not exist.
     * This method checks if the key exists and returns the value as an Option<Integer> type if it exists, while
     * returning the EmptyOption<T> value if the key does not exist.
     *
     * @param json The JSONObject instance to retrive by key.
     * @param key  A string that specifies the key of the value you want to get.
     * @return An Option<Integer> object containing the int value if the specified key exists, or the EmptyOption<T>
     * value if it does not exist.
     * @throws JSONException If the value is not a number, or if it cannot be converted to an int.
     */
    public static @NonNull
    Option<Integer> getOptionalInt(@NonNull JSONObject json, @NonNull String key)
            throws JSONException
    {
        Option<Integer> result;

        // A missing key gives EmptyOption here, not a default. getInt cuts a fractional number to
        // its integer part, so 2.9 becomes 2.
        if (json.has(key)) {
            result = new PresentOption<>(json.getInt(key));
        }
        else {
            result = EmptyOption.INSTANCE;
        }

        return result;
    }

    /**
     * {@link JSONObject::getInt(String)} is throw a JSONException if the specified key does not exist.
     * This method checks if the key exists and returns the value as an Option<Integer> type if it exists, while
     * returning the specified default value if the key does not exist.
     *
     * @param json       The JSONObject instance to retrive by key.
     * @param key        A string that specifies the key of the value you want to get.
     * @param defaultVal An int value to be returned if the specified key does not exist.
     * @return An Option<Integer> object containing the int value if the specified key exists, or the specified
     * default value if it does not exist.
     */
    public static @NonNull
    Option<Integer> getOptionalIntOrDefault(@NonNull JSONObject json, @NonNull String key, int defaultVal)
            throws JSONException
    {
        Option<Integer> result;

        // Present values that getInt cannot read throw a JSONException.
        if (json.has(key)) {
            result = new PresentOption<>(json.getInt(key));
        }
        else {
            result = new PresentOption<>(defaultVal);
        }

        return result;
    }

    /**
     * {@link JSONObject::getJSONArray(String)} is throw a JSONException if the specified key does not exist.
     * This method checks if the key exists and returns the value as an Option<JSONArray> type if it exists, while
     * returning the specified default value if the key does not exist.
     *
     * @param json       The JSONObject instance to retrive by key.
     * @param key        A string that specifies the key of the value you want to get.
     * @param defaultVal A JSONArray value to be returned if the specified key does not exist.
     * @return An Option<JSONArray> object containing the JSONArray value if the specified key exists, or the specified
     * default value if it does not exist.
     */
    public static @NonNull
    Option<JSONArray> getOptionalJsonArray(@NonNull JSONObject json, @NonNull String key, @Nullable JSONArray defaultVal)
            throws JSONException
    {
        Option<JSONArray> result;

        if (json.has(key)) {
            result = new PresentOption<>(json.getJSONArray(key));
        }
        else {
            // A null defaultVal still gives a present Option, whose get() returns null.
            result = new PresentOption<>(defaultVal);
        }

        return result;
    }

    /**
     * {@link JSONObject::getJSONObject(String)} is throw a JSONException if the specified key does not exist.
     * This method checks if the key exists and returns the value as an Option<JSONObject> type if it exists, while
     * returning the EmptyOption<T> value if the key does not exist.
     *
     * @param json The JSONObject instance to retrive by key.
     * @param key  A string that specifies the key of the value you want to get.
     * @return An Option<JSONObject> object containing the JSONObject value if the specified key exists, or the
     * EmptyOption<T> value if it does not exist.
     * @throws JSONException If the value is not a JSONObject.
     */
    public static @NonNull
    Option<JSONObject> getOptionalJsonObject(@NonNull JSONObject json, @NonNull String key)
            throws JSONException
    {
        Option<JSONObject> result;

        // A key that holds something other than an object makes getJSONObject throw. It does not
        // give EmptyOption.
        if (json.has(key)) {
            result = new PresentOption<>(json.getJSONObject(key));
        }
        else {
            result = EmptyOption.INSTANCE;
        }

        return result;
    }

    /**
     * {@link JSONObject::getJSONObject(String)} is throw a JSONException if the specified key does not exist.
     * This method checks if the key exists and returns the value as an Option<JSONObject> type if it exists, while
     * returning the specified default value if the key does not exist.
     *
     * @param json       The JSONObject instance to retrive by key.
     * @param key        A string that specifies the key of the value you want to get.
     * @param defaultVal A JSONObject value to be returned if the specified key does not exist.
     * @return An Option<JSONObject> object containing the JSONObject value if the specified key exists, or the
     * specified default value if it does not exist.
     */
    public static @NonNull
    Option<JSONObject> getOptionalJsonObjectOrDefault(@NonNull JSONObject json, @NonNull String key, @Nullable JSONObject defaultVal)
            throws JSONException
    {
        Option<JSONObject> result;

        if (json.has(key)) {
            result = new PresentOption<>(json.getJSONObject(key));
        }
        else {
            // A null defaultVal is wrapped as present, so isPresent() stays true while get()
            // returns null.
            result = new PresentOption<>(defaultVal);
        }

        return result;
    }

    /**
     * {@link JSONObject::getLong(String)} is throw a JSONException if the specified key does not exist.
     * This method checks if the key exists and returns the value as an Option<Long> type if it exists, while
     * returning the specified default value if the key does not exist.
     *
     * @param json The JSONObject instance to retrive by key.
     * @param key  A string that specifies the key of the value you want to get.
     * @return An Option<Long> object containing the long value if the specified key exists, or the specified
     * default value if it does not exist.
     */
    public static @NonNull
    Option<Long> getOptionalLong(@NonNull JSONObject json, @NonNull String key, long defaultVal)
            throws JSONException
    {
        Option<Long> result;

        if (json.has(key)) {
            result = new PresentOption<>(json.getLong(key));
        }
        else {
            result = new PresentOption<>(defaultVal);
        }

        return result;
    }

    /**
     * {@link JSONObject::getString(String)} is throw a JSONException if the specified key does not exist.
     * This method checks if the key exists and returns the value as an Option<String> type if it exists, while
     * returning the EmptyOption<T> value if the key does not exist.
     *
     * @param json The JSONObject instance to retrive by key.
     * @param key  A string that specifies the key of the value you want to get.
     * @return An Option<String> object containing the String value if the specified key exists, or the
     * EmptyOption<T> value if it does not exist.
     */
    public static @NonNull
    Option<String> getOptionalString(@NonNull JSONObject json, @NonNull String key)
            throws JSONException
    {
        Option<String> result;

        // getString also returns non-string values in their string form, so the number 1 comes
        // back as "1".
        if (json.has(key)) {
            result = new PresentOption<>(json.getString(key));
        }
        else {
            result = EmptyOption.INSTANCE;
        }

        return result;
    }

    /**
     * {@link JSONObject::getString(String)} is throw a JSONException if the specified key does not exist.
     * This method checks if the key exists and returns the value as an Option<String> type if it exists, while
     * returning the specified default value if the key does not exist.
     *
     * @param json       The JSONObject instance to retrive by key.
     * @param key        A string that specifies the key of the value you want to get.
     * @param defaultVal A String value to be returned if the specified key does not exist.
     * @return An Option<String> object containing the String value if the specified key exists, or the specified
     * default value if it does not exist.
     */
    public static @NonNull
    Option<String> getOptionalStringOrDefault(@NonNull JSONObject json, @NonNull String key, @Nullable String defaultVal)
            throws JSONException
    {
        Option<String> result;

        if (json.has(key)) {
            result = new PresentOption<>(json.getString(key));
        }
        else {
            result = new PresentOption<>(defaultVal);
        }

        return result;
    }

    /**
     * Fills in a Bundle instance using key-value pairs of a JSONObject instance.
     *
     * @param bundle The Bundle instance to be filled by key-value.
     * @param json   The JSONObject instance to provide key-value items.
     * @throws JSONException If an array element cannot be converted to the detected element type.
     */
    public static void fillBundle(@NonNull Bundle bundle, @NonNull JSONObject json)
            throws JSONException
    {
        // Scalars other than Boolean, Integer, Long, Double and String are not copied, and this
        // includes JSON null.
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);

            // Every key shares one Bundle namespace. A nested key with the same name as another
            // key replaces whichever value was put first, following the order of keys().
            if (value instanceof JSONObject) {
                // Nested objects are flattened into the same Bundle.
                fillBundle(bundle, (JSONObject) value);
            }
            else if (value instanceof JSONArray) {
                // The element type is tested in the order Boolean, Integer, Long, Number, String.
                // An empty array matches the first test and becomes an empty boolean[]. Parsed
                // JSON holds small whole numbers as Integer and larger ones as Long, so a mix of
                // numbers such as [1, 3000000000] or [1, 2.5] becomes a double[].
                JSONArray jsonArray = (JSONArray) value;

                if (isArrayOfType(jsonArray, Boolean.class)) {
                    boolean[] values = null;

                    if (jsonArray != null) {
                        values = new boolean[jsonArray.length()];

                        for (int i = 0, size = values.length; i < size; ++i) {
                            values[i] = jsonArray.getBoolean(i);
                        }
                    }

                    bundle.putBooleanArray(key, values);
                }
                else if (isArrayOfType(jsonArray, Integer.class)) {
                    int[] values = null;

                    if (jsonArray != null) {
                        values = new int[jsonArray.length()];

                        for (int i = 0, size = values.length; i < size; ++i) {
                            values[i] = jsonArray.getInt(i);
                        }
                    }

                    bundle.putIntArray(key, values);
                }
                else if (isArrayOfType(jsonArray, Long.class)) {
                    long[] values = null;

                    if (jsonArray != null) {
                        values = new long[jsonArray.length()];

                        for (int i = 0, size = values.length; i < size; ++i) {
                            values[i] = jsonArray.getLong(i);
                        }
                    }

                    bundle.putLongArray(key, values);
                }
                else if (isArrayOfType(jsonArray, Number.class)) {
                    double[] values = null;

                    if (jsonArray != null) {
                        values = new double[jsonArray.length()];

                        for (int i = 0, size = values.length; i < size; ++i) {
                            values[i] = jsonArray.getDouble(i);
                        }
                    }

                    bundle.putDoubleArray(key, values);
                }
                else if (isStringArray(jsonArray)) {
                    bundle.putStringArray(key, toStringArray(jsonArray));
                }
            }
            else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            }
            else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            }
            else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            }
            else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            }
            else if (value instanceof String) {
                bundle.putString(key, (String) value);
            }
        }
    }

    /**
     * Parses a literal into a Boolean, Long, Double, String, JSONObject or JSONArray.
     *
     * @param literal The literal to be parsed.
     * @return The parsed value, or null if the literal is none of the supported forms.
     */
    @SuppressWarnings("unused")
    public static Object parseValue(String literal) {
        // The order of the tests decides the type. "42" becomes a Long, not a Double, because the
        // integer pattern runs before the decimal one. The inline (?i) makes "TRUE" match, and
        // Boolean.valueOf ignores case. A null literal makes matcher() throw NullPointerException.
        Pattern pattern = Pattern.compile("^\\s*(?i)(true|false)\\s*$");
        Matcher matcher = pattern.matcher(literal);

        if (matcher.matches()) {
            return Boolean.valueOf(matcher.group(1));
        }

        pattern = Pattern.compile("^\\s*([+\\-]?\\d+)\\s*$");
        matcher = pattern.matcher(literal);

        if (matcher.matches() && 0 < matcher.groupCount()) {
            String digit = matcher.group(1);

            if (digit == null) {
                return null;
            }

            // A number too large for a long makes parseLong throw, and the decimal test below then
            // takes it. For example, "99999999999999999999" becomes the Double 1.0E20.
            try {
                return Long.parseLong(digit);
            }
            catch (NumberFormatException e) {
                // Suppress.
            }
        }

        // Every part here is optional, so "", "." and whitespace-only input also match.
        // parseDouble throws on those and the tests continue. The exponent needs a lower-case e
        // and a sign: "1.5e+3" matches, but "1.5E3" and "1.5e3" do not.
        pattern = Pattern.compile("^\\s*([+\\-]?\\d*(?:\\.\\d*)?(?:e[+\\-]\\d+)?)\\s*$");
        matcher = pattern.matcher(literal);

        if (matcher.matches() && 0 < matcher.groupCount()) {
            String digit = matcher.group(1);

            if (digit == null) {
                return null;
            }

            try {
                return Double.parseDouble(digit);
            }
            catch (NumberFormatException e) {
                // Suppress.
            }
        }

        pattern = Pattern.compile("^\\s*\"((?:\\\\\"|[^\"])*)\"\\s*$");
        matcher = pattern.matcher(literal);

        if (matcher.matches() && 0 < matcher.groupCount()) {
            String str = matcher.group(1);

            if (str == null) {
                return null;
            }

            // Only escaped quotes and escaped backslashes are unescaped. Other escapes such as \n
            // stay as two characters.
            return str.replace("\\\"", "\"").replace("\\\\", "\\");
        }

        // An object is tried before an array. Input that none of the forms accepts returns null.
        try {
            return new JSONObject(literal);
        }
        catch (JSONException e) {
            // Suppress.
        }

        try {
            return new JSONArray(literal);
        }
        catch (JSONException e) {
            // Suppress.
        }

        return null;
    }

    /**
     * Determines if all elements of JSONArray type are JSONObject type.
     * If the array contains an element of type JSONArray, it is NOT treated as a JSONObject array.
     *
     * @param jsonArray The JSONArray type instance be tested.
     * @return true if all elements of jsonArray are supported JSONObject type, false otherwise.
     * Although the semantics depend on the implementation, if jsonArray is null this method returns false.
     */
    public static boolean isJsonObjectArray(@Nullable JSONArray jsonArray) {
        return isArrayOfType(jsonArray, JSONObject.class);
    }

    /**
     * Determines if all elements of JSONArray type are String type.
     * If the array contains an element of type JSONObject, it is NOT treated as a String array.
     *
     * @param jsonArray The JSONArray type instance be tested.
     * @return true if all elements of jsonArray are supported String type, false otherwise.
     * Although the semantics depend on the implementation, if jsonArray is null this method returns false.
     */
    public static boolean isStringArray(@Nullable JSONArray jsonArray) {
        return isArrayOfType(jsonArray, String.class);
    }

    /**
     * Tests each element with instanceof, so Number matches any mix of numbers; a JSON null element
     * counts as none of the types tested in this file. An empty array returns true for every type,
     * since size and count are both 0.
     */
    public static boolean isArrayOfType(@Nullable JSONArray jsonArray, final @NonNull Class<?> type)
    {
        if (null == jsonArray) {
            return false;
        }

        int size = jsonArray.length();
        int count = 0;

        for (int i = 0; i < size; ++i) {
            Object object = jsonArray.opt(i);

            if (type.isInstance(object)) {
                ++count;
            }
        }

        return size == count;
    }

    /**
     * Generates a JSON string for a Java object value.
     * null, Maps, Collections and Strings are converted; other objects are converted by calling toString().
     *
     * @param value The value to be converted, may be null.
     * @return The converted value is returned as a JSON string.
     */
    public static String toJsonString(final @Nullable Object value) {
        if (null == value) {
            return "null";
        }

        // JSONObject(Map) throws NullPointerException for a null key. Such a map then falls
        // through to value.toString(), which gives Java map text, not JSON.
        if (value instanceof Map) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) value;
                return new JSONObject(map).toString();
            }
            catch (NullPointerException e) {
                // NOP. Suppress.
            }
        }

        if (value instanceof Collection) {
            return new JSONArray((Collection) value).toString();
        }

        if (value instanceof String) {
            String str = (String) value;

            // Quotes, backslashes and control characters are escaped, so the literal is safe in an
            // evaluated script.
            return JSONObject.quote(str);
        }

        // Numbers and booleans give their literal text, so 5 becomes "5" and true becomes "true".
        return value.toString();
    }

    /**
     * Converts the jsonArray argument to a String array.
     * If jsonArray is null, this method will return null.
     *
     * @param jsonArray The JSONArray type instance to be converted to a String array.
     * @return null if jsonArray is null, otherwise the String array of the jsonArray elements.
     * @throws JSONException If an element of jsonArray cannot be read as a String.
     */
    public static @Nullable
    String[] toStringArray(@Nullable JSONArray jsonArray)
            throws JSONException
    {
        String[] strings = null;

        if (jsonArray != null) {
            strings = new String[jsonArray.length()];

            for (int i = 0, size = strings.length; i < size; ++i) {
                // getString turns non-string elements into their string form, so 1 becomes "1".
                strings[i] = jsonArray.getString(i);
            }
        }

        return strings;
    }
}
