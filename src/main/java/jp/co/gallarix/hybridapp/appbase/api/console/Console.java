/*
 * Exposes Android logging to the web page as six methods, verbose through log. The constructor
 * registers each name with a ConsoleMethod whose index selects a MethodName, and every call ends
 * in writeLog. writeLog reads an optional tag, falling back to the application label, and a
 * required message. It writes them at the matching level and fires the callback; a bad argument
 * fails the callback instead.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class Console extends ApiExecutor {

    public enum MethodName {
        VERBOSE, DEBUG, INFO, WARN, ERROR, LOG
    }

    public Console(final Context context) {
        super(context);

        // The indices 0 to 5 must stay in step with the switch in ConsoleMethod.
        registerObjectMethod("verbose", new ConsoleMethod(this, 0));
        registerObjectMethod("debug", new ConsoleMethod(this, 1));
        registerObjectMethod("info", new ConsoleMethod(this, 2));
        registerObjectMethod("warn", new ConsoleMethod(this, 3));
        registerObjectMethod("error", new ConsoleMethod(this, 4));
        registerObjectMethod("log", new ConsoleMethod(this, 5));
    }

    public final boolean writeLog(MethodName methodName, String callbackId, JSONObject args) {
        String tag;
        String message;
        try {
            tag = JSONUtilities.getOptionalStringOrDefault(args, "tag", null).get();

            if (tag == null) {
                // Without a tag, the application's label is used.
                final Context context = this.context.getApplicationContext();
                final PackageManager packageManager = context.getPackageManager();
                tag = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), 0));
            }

            // message is required; if it is missing, the catch fails the call and returns true
            // without logging.
            message = JSONUtilities.getOptionalString(args, "message").get();
        } catch (final JSONException | NoSuchElementException | PackageManager.NameNotFoundException e) {
            fail(callbackId, null);
            return true;
        }

        switch (methodName) {
            case VERBOSE:
                Log.v(tag, message);
                break;
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
            // log writes at verbose level, the same as verbose.
            case LOG:
                Log.v(tag, message);
                break;
        }

        fireEvent(callbackId);

        return true;
    }

}
