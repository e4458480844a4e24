/*
 * Exposes a script-callable "updateContents" method that checks a requested content package and
 * hands it to the hosting activity for installation. The handler reads version, source and an
 * optional loadUrl from the JSON arguments. It rejects a version that is not newer than
 * ContentsManager's current one, and a source that does not resolve to a regular file. It then
 * calls BaseActivity.installContents with a callback that reports only failure. Every problem is
 * reported through fail on the same callback name, and the method returns true on every path.
 */
package jp.co.gallarix.hybridapp.appbase.api.contents;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.ContentsUpdateCallback;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class Contents extends ApiExecutor {

    public static boolean performUpdateContents(Contents contents, String callbackName, JSONObject args) {
        final Context context = contents.context;
        final int version;
        final String source;
        final String loadUrl;

        //check argument
        try {
            // version and source are required; a missing value surfaces as NoSuchElementException
            // and, like a JSONException, is answered with error code 1.
            version = JSONUtilities.getOptionalInt(args, "version").get();        //must
            source = JSONUtilities.getOptionalString(args, "source").get();        //must
            loadUrl = JSONUtilities.getOptionalStringOrDefault(args, "loadUrl", null).get();    //optional
        } catch (JSONException | NoSuchElementException e) {
            contents.fail(callbackName, new ApiError(1, null));
            return true;
        }

        //check current version
        ContentsManager contentsManager = ContentsManager.getInstance();
        ApiError error = null;
        // Only a strictly newer version is installed: with current version 5, a request for 5
        // fails with code 1 and a request for 6 goes on.
        if (contentsManager.currentVersion >= version) {
            error = new ApiError(1, null);
        }

        //check contents
        File contentsFile = null;
        if (error == null) {
            // A source that cannot be resolved, or that resolves to a missing path or a directory,
            // fails with code 1000.
            contentsFile = contentsManager.resolveUri(context, source, null);
            if (contentsFile == null) {
                error = new ApiError(1000, null);
            }
        }
        if (error == null) {
            if (!contentsFile.exists() || contentsFile.isDirectory()) {
                error = new ApiError(1000, null);
            }
        }
        if (error == null && loadUrl != null) {
            if (Uri.parse(loadUrl) == null) {
                error = new ApiError(1, null);
            }
        }

        //start update
        if (error == null) {
            ((BaseActivity) context).installContents(contentsFile, version, loadUrl, new ContentsUpdateCallback() {
                // Success sends nothing back; only an installation failure reaches the caller, as
                // code 1001.
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                    contents.fail(callbackName, new ApiError(1001, null));
                }
            });
            // The result of the installation arrives later, through the callback above.
            return true;
        }

        //failure
        contents.fail(callbackName, error);
        return true;
    }

    public Contents(Context context) {
        super(context);
        // Maps the script name "updateContents" to the static handler, bound to this instance.
        this.registerObjectMethod("updateContents", (callbackName, args) -> performUpdateContents(this, callbackName, args));
    }
}
