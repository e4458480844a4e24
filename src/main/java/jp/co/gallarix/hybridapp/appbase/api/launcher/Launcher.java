/*
 * Turns a JSON description into an Android Intent, and turns a Bundle back into the same
 * name/type/value shape. createIntent reads the optional component, action, data, MIME type,
 * categories, extras and flags. It hands each extra to putJsonExtra, which uses IntentExtraType to
 * check and convert JSON values, and it maps flag names to Intent bits through IntentFlag.
 * extrasToList walks a Bundle the other way, tagging each entry with the same type names. The
 * constructor registers four method names with the ApiExecutor base.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * createIntent uses the inherited context field to resolve a class name given without a package.
 */
public class Launcher extends ApiExecutor {

    /**
     * The launch flags a caller may request by name; value holds the matching Intent bit, so
     * several can be ORed into one mask.
     */
    public enum IntentFlag {
        ACTIVITY_CLEAR_TASK(Intent.FLAG_ACTIVITY_CLEAR_TASK), ACTIVITY_CLEAR_TOP(Intent.FLAG_ACTIVITY_CLEAR_TOP), ACTIVITY_MULTIPLE_TASK(
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK), ACTIVITY_NEW_DOCUMENT(Intent.FLAG_ACTIVITY_NEW_DOCUMENT), ACTIVITY_NEW_TASK(
                Intent.FLAG_ACTIVITY_NEW_TASK), ACTIVITY_NO_ANIMATION(Intent.FLAG_ACTIVITY_NO_ANIMATION), ACTIVITY_SINGLE_TOP(
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        /**
         * Needs the exact upper-case constant name: null, another case or any other name throws
         * IllegalArgumentException, which createIntent turns into a null intent. The null check
         * comes first because a switch on a null String would throw NullPointerException instead.
         */
        public static IntentFlag parseFlag(String string) {
            if (string != null) {
                switch (string) {
                    case "ACTIVITY_CLEAR_TASK":
                        return ACTIVITY_CLEAR_TASK;
                    case "ACTIVITY_CLEAR_TOP":
                        return ACTIVITY_CLEAR_TOP;
                    case "ACTIVITY_MULTIPLE_TASK":
                        return ACTIVITY_MULTIPLE_TASK;
                    case "ACTIVITY_NEW_DOCUMENT":
                        return ACTIVITY_NEW_DOCUMENT;
                    case "ACTIVITY_NEW_TASK":
                        return ACTIVITY_NEW_TASK;
                    case "ACTIVITY_NO_ANIMATION":
                        return ACTIVITY_NO_ANIMATION;
                    case "ACTIVITY_SINGLE_TOP":
                        return ACTIVITY_SINGLE_TOP;
                }
            }

            throw new IllegalArgumentException();
        }

        public final int value;

        IntentFlag(int value) {
            this.value = value;
        }
    }

    /**
     * typeName is the string read from the JSON "type" field on input and written back by
     * extrasToList on output, and the to* converters compare against it, so changing one of these
     * strings changes both formats.
     */
    public enum IntentExtraType {
        BOOLEAN("Boolean"), BYTE("Byte"), CHAR("Char"), SHORT("Short"), INT("Integer"), LONG("Long"), FLOAT("Float"), DOUBLE("Double"), CHAR_SEQUENCE(
                "CharSequence"), STRING("String"), BUNDLE("Bundle");

        /**
         * Classifies a Bundle value for extrasToList. String is tested before CharSequence because
         * every String is a CharSequence, so a String maps to STRING and only other CharSequence
         * implementations map to CHAR_SEQUENCE. Null, arrays and any other class throw
         * IllegalArgumentException.
         */
        public static IntentExtraType typeOf(Object object) {
            if (object instanceof Boolean) {
                return BOOLEAN;
            } else if (object instanceof Byte) {
                return BYTE;
            } else if (object instanceof Character) {
                return CHAR;
            } else if (object instanceof Short) {
                return SHORT;
            } else if (object instanceof Integer) {
                return INT;
            } else if (object instanceof Long) {
                return LONG;
            } else if (object instanceof Float) {
                return FLOAT;
            } else if (object instanceof Double) {
                return DOUBLE;
            } else if (object instanceof String) {
                return STRING;
            } else if (object instanceof CharSequence) {
                return CHAR_SEQUENCE;
            } else if (object instanceof Bundle) {
                return BUNDLE;
            } else {
                throw new IllegalArgumentException();
            }
        }

        public final String typeName;

        IntentExtraType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Each converter accepts only certain boxed types, and only when called on its own
         * constant; anything else throws IllegalArgumentException. Here an Integer also counts: 0
         * is false and any other value true, so 2 gives true.
         */
        public boolean toBoolean(Object object) {
            if ("Boolean".equals(typeName)) {
                if (object instanceof Boolean) {
                    return (Boolean) object;
                } else if (object instanceof Integer) {
                    return (Integer) object != 0;
                }
            }

            throw new IllegalArgumentException();
        }

        /**
         * Narrows an Integer without a range check: 300 becomes 44 (300 minus 256) and 200 becomes
         * -56.
         */
        public byte toByte(Object object) {
            if ("Byte".equals(typeName) && (object instanceof Integer)) {
                return ((Integer) object).byteValue();
            }

            throw new IllegalArgumentException();
        }

        /**
         * An Integer is taken as a UTF-16 code unit, so 65 gives 'A'; a String must be exactly one
         * character long, so "ab" or "" throws.
         */
        public char toChar(Object object) {
            if ("Char".equals(typeName)) {
                if (object instanceof Integer) {
                    return (char) ((Integer) object).intValue();
                } else if (object instanceof String) {
                    String string = (String) object;
                    if (string.length() == 1) {
                        return string.charAt(0);
                    }
                }
            }

            throw new IllegalArgumentException();
        }

        /**
         * Narrows without a range check: 70000 becomes 4464 (70000 minus 65536).
         */
        public short toShort(Object object) {
            if ("Short".equals(typeName) && (object instanceof Integer)) {
                return ((Integer) object).shortValue();
            }

            throw new IllegalArgumentException();
        }

        /**
         * Only an Integer is accepted, so a Long or Double value such as 1.5 throws rather than
         * being truncated.
         */
        public int toInt(Object object) {
            if ("Integer".equals(typeName) && (object instanceof Integer)) {
                return (Integer) object;
            }

            throw new IllegalArgumentException();
        }

        /**
         * Widens an Integer or passes a Long through; a Double such as 1.0 is rejected.
         */
        public long toLong(Object object) {
            if ("Long".equals(typeName)) {
                if (object instanceof Integer) {
                    return ((Integer) object).longValue();
                } else if (object instanceof Long) {
                    return (Long) object;
                }
            }

            throw new IllegalArgumentException();
        }

        /**
         * Accepts Integer, Long, Float and Double, rounding Long and Double to float precision;
         * for example 0.1 becomes the nearest float.
         */
        public float toFloat(Object object) {
            if ("Float".equals(typeName)) {
                if (object instanceof Integer) {
                    return ((Integer) object).floatValue();
                } else if (object instanceof Long) {
                    return ((Long) object).floatValue();
                } else if (object instanceof Float) {
                    return (Float) object;
                } else if (object instanceof Double) {
                    return ((Double) object).floatValue();
                }
            }

            throw new IllegalArgumentException();
        }

        /**
         * Widens Integer and Long, and a Long above 2^53 can lose precision on the way. A Float is
         * not accepted.
         */
        public double toDouble(Object object) {
            if ("Double".equals(typeName)) {
                if (object instanceof Integer) {
                    return ((Integer) object).doubleValue();
                } else if (object instanceof Long) {
                    return ((Long) object).doubleValue();
                } else if (object instanceof Double) {
                    return (Double) object;
                }
            }

            throw new IllegalArgumentException();
        }

        /**
         * Both text converters accept only a String, so a JSON number such as 5 is rejected rather
         * than turned into "5".
         */
        public CharSequence toCharSequence(Object object) {
            if ("CharSequence".equals(typeName)&& (object instanceof String)) {
                return (String) object;
            }

            throw new IllegalArgumentException();
        }

        public String toStringValue(Object object) {
            if ("String".equals(typeName)&& (object instanceof String)) {
                return (String) object;
            }

            throw new IllegalArgumentException();
        }
    }

    /**
     * Adds one extra to bundle from a JSON object with "type", "name" and "value". A JSON array
     * becomes an array of that type, a JSON object a nested Bundle, and anything else a single
     * value. Missing keys throw JSONException, and bad types or values throw
     * IllegalArgumentException; entries added before a failure stay in bundle. Example:
     * {"type":"Short","name":"n","value":[1,2]} puts short[]{1, 2} under "n".
     */
    public static void putJsonExtra(Bundle bundle, JSONObject object) throws JSONException {
        // Starting at BUNDLE means the literal "Bundle" is the one name the chain below leaves
        // unmatched, and it keeps this value; every unknown name throws.
        IntentExtraType type = IntentExtraType.BUNDLE;

        String typeName = object.getString("type");
        if ("Boolean".equals(typeName)) {
            type = IntentExtraType.BOOLEAN;
        } else if ("Byte".equals(typeName)) {
            type = IntentExtraType.BYTE;
        } else if ("Char".equals(typeName)) {
            type = IntentExtraType.CHAR;
        } else if ("Short".equals(typeName)) {
            type = IntentExtraType.SHORT;
        } else if ("Integer".equals(typeName)) {
            type = IntentExtraType.INT;
        } else if ("Long".equals(typeName)) {
            type = IntentExtraType.LONG;
        } else if ("Float".equals(typeName)) {
            type = IntentExtraType.FLOAT;
        } else if ("Double".equals(typeName)) {
            type = IntentExtraType.DOUBLE;
        } else if ("CharSequence".equals(typeName)) {
            type = IntentExtraType.CHAR_SEQUENCE;
        } else if ("String".equals(typeName)) {
            type = IntentExtraType.STRING;
        } else if (!"Bundle".equals(typeName)) {
            throw new IllegalArgumentException();
        }

        String name = object.getString("name");
        // A JSON null arrives as neither array nor object, so it takes the single-value path and
        // the converter rejects it.
        Object value = object.get("value");

        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            int length = array.length();
            // Every element goes through the same converter, so one element of the wrong kind
            // rejects the whole array; an empty JSON array gives a zero-length array.
            switch (type) {
                case BOOLEAN:
                    boolean[] booleanArray = new boolean[length];
                    for (int i = 0; i < length; ++i) {
                        booleanArray[i] = type.toBoolean(array.get(i));
                    }
                    bundle.putBooleanArray(name, booleanArray);
                    break;

                case BYTE:
                    byte[] byteArray = new byte[length];
                    for (int i = 0; i < length; ++i) {
                        byteArray[i] = type.toByte(array.get(i));
                    }
                    bundle.putByteArray(name, byteArray);
                    break;

                case CHAR:
                    char[] charArray = new char[length];
                    for (int i = 0; i < length; ++i) {
                        charArray[i] = type.toChar(array.get(i));
                    }
                    bundle.putCharArray(name, charArray);
                    break;

                case SHORT:
                    short[] shortArray = new short[length];
                    for (int i = 0; i < length; ++i) {
                        shortArray[i] = type.toShort(array.get(i));
                    }
                    bundle.putShortArray(name, shortArray);
                    break;

                case INT:
                    int[] intArray = new int[length];
                    for (int i = 0; i < length; ++i) {
                        intArray[i] = type.toInt(array.get(i));
                    }
                    bundle.putIntArray(name, intArray);
                    break;

                case LONG:
                    long[] longArray = new long[length];
                    for (int i = 0; i < length; ++i) {
                        longArray[i] = type.toLong(array.get(i));
                    }
                    bundle.putLongArray(name, longArray);
                    break;

                case FLOAT:
                    float[] floatArray = new float[length];
                    for (int i = 0; i < length; ++i) {
                        floatArray[i] = type.toFloat(array.get(i));
                    }
                    bundle.putFloatArray(name, floatArray);
                    break;

                case DOUBLE:
                    double[] doubleArray = new double[length];
                    for (int i = 0; i < length; ++i) {
                        doubleArray[i] = type.toDouble(array.get(i));
                    }
                    bundle.putDoubleArray(name, doubleArray);
                    break;

                case CHAR_SEQUENCE:
                    CharSequence[] charSequenceArray = new CharSequence[length];
                    for (int i = 0; i < length; ++i) {
                        charSequenceArray[i] = type.toCharSequence(array.get(i));
                    }
                    bundle.putCharSequenceArray(name, charSequenceArray);
                    break;

                case STRING:
                    String[] stringArray = new String[length];
                    for (int i = 0; i < length; ++i) {
                        stringArray[i] = type.toStringValue(array.get(i));
                    }
                    bundle.putStringArray(name, stringArray);
                    break;

                case BUNDLE:
                    throw new IllegalArgumentException();
            }
        } else if (value instanceof JSONObject) {
            // A JSON object value is valid only for a Bundle extra.
            if (type != IntentExtraType.BUNDLE) {
                throw new IllegalArgumentException();
            }

            Bundle newBundle = new Bundle();
            JSONObject jsonObject = (JSONObject) value;
            // Each member's value must itself be an extra description. The member's key is
            // ignored, and the nested entry takes its name from its own "name" field.
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                putJsonExtra(newBundle, jsonObject.getJSONObject(iterator.next()));
            }

            // The nested bundle is attached only after all of its entries succeed.
            bundle.putBundle(name, newBundle);
        } else {
            // A single value: the converter both checks the JSON type and narrows it as above, and
            // a Bundle type with a scalar value is rejected.
            switch (type) {
                case BOOLEAN:
                    bundle.putBoolean(name, type.toBoolean(value));
                    break;

                case BYTE:
                    bundle.putByte(name, type.toByte(value));
                    break;

                case CHAR:
                    bundle.putChar(name, type.toChar(value));
                    break;

                case SHORT:
                    bundle.putShort(name, type.toShort(value));
                    break;

                case INT:
                    bundle.putInt(name, type.toInt(value));
                    break;

                case LONG:
                    bundle.putLong(name, type.toLong(value));
                    break;

                case FLOAT:
                    bundle.putFloat(name, type.toFloat(value));
                    break;

                case DOUBLE:
                    bundle.putDouble(name, type.toDouble(value));
                    break;

                case CHAR_SEQUENCE:
                    bundle.putCharSequence(name, type.toCharSequence(value));
                    break;

                case STRING:
                    bundle.putString(name, type.toStringValue(value));
                    break;

                case BUNDLE:
                    throw new IllegalArgumentException();
            }
        }
    }

    // Builds an intent from the JSON parameters; returns null for malformed parameters, an
    // unknown flag name included.
    public final Intent createIntent(JSONObject params) {
        String packageName;
        String className;
        String action;
        String dataString;
        String type;
        JSONArray optionalCategories;
        JSONArray optionalExtras;
        JSONArray optionalFlags;

        // Any JSONException or NoSuchElementException while reading these fields makes the method
        // return null, so no partial intent is built.
        try {
            packageName = JSONUtilities.getOptionalStringOrDefault(params, "package", null).get();
            className = JSONUtilities.getOptionalStringOrDefault(params, "class", null).get();
            action = JSONUtilities.getOptionalStringOrDefault(params, "action", null).get();
            dataString = JSONUtilities.getOptionalStringOrDefault(params, "data", null).get();
            type = JSONUtilities.getOptionalStringOrDefault(params, "type", null).get();
            optionalCategories = JSONUtilities.getOptionalJsonArray(params, "categories", null).get();
            optionalExtras = JSONUtilities.getOptionalJsonArray(params, "extras", null).get();
            optionalFlags = JSONUtilities.getOptionalJsonArray(params, "flags", null).get();
        } catch (JSONException | NoSuchElementException exception) {
            return null;
        }

        String[] categories;
        if (optionalCategories != null) {
            // Every category must be a string; one number or object in the array rejects the whole
            // intent.
            if (!JSONUtilities.isStringArray(optionalCategories)) {
                return null;
            }

            try {
                categories = JSONUtilities.toStringArray(optionalCategories);
            } catch (JSONException exception) {
                return null;
            }
        } else {
            categories = null;
        }

        Bundle extras;
        if (optionalExtras != null) {
            // Extras collect into a fresh Bundle that is attached only at the end, so a failing
            // extra leaves nothing half-applied. getJSONObject throws when an element is not an
            // object.
            extras = new Bundle();
            try {
                for (int i = 0, length = optionalExtras.length(); i < length; ++i) {
                    putJsonExtra(extras, optionalExtras.getJSONObject(i));
                }
            } catch (IllegalArgumentException | JSONException exception) {
                return null;
            }
        } else {
            extras = null;
        }

        int flags = 0;
        if (optionalFlags != null) {
            try {
                for (int i = 0, length = optionalFlags.length(); i < length; ++i) {
                    // Names are ORed, so duplicates do no harm: ["ACTIVITY_NEW_TASK",
                    // "ACTIVITY_NEW_TASK", "ACTIVITY_CLEAR_TOP"] gives FLAG_ACTIVITY_NEW_TASK |
                    // FLAG_ACTIVITY_CLEAR_TOP.
                    flags |= IntentFlag.parseFlag(optionalFlags.getString(i)).value;
                }
            } catch (IllegalArgumentException | JSONException | NoSuchElementException exception) {
                return null;
            }
        }

        Uri data = null;
        if (dataString != null) {
            data = Uri.parse(dataString);
            if (data == null) {
                return null;
            }
        }

        // A class plus a package names an explicit component, and a class alone is resolved within
        // the context's own package. A package alone limits resolution to that package without
        // naming a class.
        Intent intent = new Intent();
        if (className != null) {
            if (packageName != null) {
                intent.setClassName(packageName, className);
            } else {
                intent.setClassName(context, className);
            }
        } else if (packageName != null) {
            intent.setPackage(packageName);
        }

        if (action != null) {
            intent.setAction(action);
        }

        // setData clears the type and setType the data: both go in one call (null leaves one unset).
        intent.setDataAndType(data, type);

        if (categories != null) {
            for (String category : categories) {
                intent.addCategory(category);
            }
        }

        if (extras != null) {
            intent.putExtras(extras);
        }

        // A zero mask is skipped; addFlags ORs into the intent's flags, which are still empty
        // here.
        if (flags != 0) {
            intent.addFlags(flags);
        }

        return intent;
    }

    /**
     * Each of the four names is bound to a LauncherMethod carrying this launcher and a distinct
     * index from 0 to 3.
     */
    public Launcher(Context context) {
        super(context);

        super.registerObjectMethod("canOpenUrl", new LauncherMethod(this, 0));
        super.registerObjectMethod("openUrl", new LauncherMethod(this, 1));
        super.registerObjectMethod("startActivity", new LauncherMethod(this, 2));
        super.registerObjectMethod("canStartActivity", new LauncherMethod(this, 3));
    }

    /**
     * Converts a Bundle into a list of maps keyed "type", "name" and "value", the same keys
     * putJsonExtra reads. A null bundle gives null and an empty one an empty list. Null values and
     * values of unsupported classes are dropped silently, and an array value is stored as the Java
     * array itself.
     */
    public static List<Object> extrasToList(Bundle extras) {
        if (extras == null) {
            return null;
        }

        List<Object> list = new ArrayList<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value == null) {
                continue;
            }
            IntentExtraType type = null;
            // A scalar is classified by typeOf, and a nested Bundle is replaced by its own
            // converted list, recursing to any depth. typeOf throws for unsupported classes; the
            // catch leaves type null so the entry is skipped.
            if (!value.getClass().isArray()) {
                try {
                    type = IntentExtraType.typeOf(value);
                    if (IntentExtraType.BUNDLE == type) {
                        value = extrasToList((Bundle) value);
                    }
                } catch (IllegalArgumentException ex) {
                    type = null;
                }
            } else {
                // Arrays are classified by element class name: primitive arrays report names like
                // "int", object arrays the full class name such as "java.lang.String". Any other
                // element class leaves type null.
                Class<?> componentClass = value.getClass().getComponentType();
                if (componentClass != null) {
                    String componentTypeName = componentClass.getName();
                    if (componentTypeName.equals("double")) {
                        type = IntentExtraType.DOUBLE;
                    } else if (componentTypeName.equals("int")) {
                        type = IntentExtraType.INT;
                    } else if (componentTypeName.equals("byte")) {
                        type = IntentExtraType.BYTE;
                    } else if (componentTypeName.equals("char")) {
                        type = IntentExtraType.CHAR;
                    } else if (componentTypeName.equals("long")) {
                        type = IntentExtraType.LONG;
                    } else if (componentTypeName.equals("boolean")) {
                        type = IntentExtraType.BOOLEAN;
                    } else if (componentTypeName.equals("float")) {
                        type = IntentExtraType.FLOAT;
                    } else if (componentTypeName.equals("short")) {
                        type = IntentExtraType.SHORT;
                    } else if (CharSequence.class.getName().equals(componentTypeName)) {
                        type = IntentExtraType.CHAR_SEQUENCE;
                    } else if (String.class.getName().equals(componentTypeName)) {
                        type = IntentExtraType.STRING;
                    }
                }
            }

            // The entry is dropped without error, so the caller cannot tell an unsupported entry
            // from an absent one.
            if (type == null) {
                continue;
            }

            // For example, an int "n" holding 3 yields {type=Integer, name=n, value=3}, and an
            // int[] yields type Integer with the int[] itself as value.
            HashMap<String, Object> extra = new HashMap<>();
            extra.put("type", type.typeName);
            extra.put("name", key);
            extra.put("value", value);
            list.add(extra);
        }

        return list;
    }
}
