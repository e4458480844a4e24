/*
 * Carries out launcher calls, with the fixed mode choosing one of four behaviours. Mode 0 checks
 * whether a URL can be viewed, and mode 1 opens a URL in a viewer with optional header extras.
 * Mode 2 starts an intent built by Launcher.createIntent, and any other mode checks whether such
 * an intent resolves to an activity. Bad arguments are reported as ApiError code 1 through
 * launcher.fail, and results go back through launcher.fireEvent under the same callbackId. Every
 * branch returns true, so the outcome reaches the caller only through those calls, and each branch
 * casts launcher.context to an Activity.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.NoSuchElementException;

import capture.IntentLauncher;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Launcher whose context, createIntent, fail and fireEvent the branches use, and the
 * mode that picks the branch.
 */
public final class LauncherMethod implements ApiExecutor.ObjectArgsMethod {
    public final Launcher launcher;
    public final int mode;

    // Each mode handles one launcher API call.
    @Override
    public final boolean invoke(String callbackId, JSONObject args) {
        // Modes 0, 1 and 2 have their own cases; any other value, negative ones included, takes
        // the default resolvability check.
        switch (this.mode) {
            case 0: {
                String url;
                try {
                    // When url is absent, get() throws NoSuchElementException; both that and a
                    // JSONException end in ApiError code 1.
                    url = JSONUtilities.getOptionalString(args, "url").get();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    Activity activity = (Activity) launcher.context;
                    // The ACTION_VIEW intent is only resolved here and never started; the caller
                    // receives true or false.
                    ComponentName name = new Intent("android.intent.action.VIEW", uri)
                            .resolveActivity(activity.getPackageManager());
                    // A match on the system fallback activity counts as not resolvable.
                    launcher.fireEvent(callbackId, name != null && !"{com.android.fallback/com.android.fallback.Fallback}"
                            .equals(name.toShortString()));
                    return true;
                }
                launcher.fail(callbackId, new ApiError(1, null));
                return true;
            }
            case 1: {
                String url;
                JSONObject headers;
                try {
                    url = JSONUtilities.getOptionalString(args, "url").get();
                    // headers is read with null as its default; when it comes back null, no header
                    // extras are added below.
                    headers = JSONUtilities.getOptionalJsonObjectOrDefault(args, "headers", null).get();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    Bundle bundle;
                    if (headers != null) {
                        try {
                            bundle = new Bundle();
                            // A JSONException while copying headers into the Bundle fails the call
                            // with code 1 before anything is started.
                            JSONUtilities.fillBundle(bundle, headers);
                        } catch (JSONException e) {
                            launcher.fail(callbackId, new ApiError(1, null));
                            return true;
                        }
                    } else {
                        bundle = null;
                    }
                    Activity activity = (Activity) launcher.context;
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    if (bundle != null) {
                        // The headers travel as a Bundle under this extra key; only a receiving
                        // activity that reads that key will see them.
                        intent.putExtra("com.android.browser.headers", bundle);
                    }
                    try {
                        // Success is reported as soon as startActivity returns; when no activity
                        // handles the intent, the call fails with code 1000 instead.
                        activity.startActivity(intent);
                        launcher.fireEvent(callbackId);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        launcher.fail(callbackId, new ApiError(1000, null));
                        return true;
                    }
                }
                launcher.fail(callbackId, new ApiError(1, null));
                return true;
            }
            case 2: {
                boolean requestForResult;
                try {
                    // requestForResult defaults to false when absent.
                    requestForResult = JSONUtilities.getOptionalBoolean(args, "requestForResult", false).get();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                // createIntent builds the intent from the same args; a null result fails the call
                // with code 1.
                Intent intent = launcher.createIntent(args);
                if (intent != null) {
                    if (requestForResult) {
                        // With requestForResult, a LauncherCallback bound to callbackId receives
                        // the result; otherwise IntentLauncher gets only the callbackId.
                        LauncherCallback callback = new LauncherCallback(launcher, callbackId);
                        IntentLauncher task = new IntentLauncher(launcher, intent, callback);
                        ((Activity) launcher.context).runOnUiThread(task);
                        return true;
                    }
                    IntentLauncher task = new IntentLauncher(launcher, intent, callbackId);
                    ((Activity) launcher.context).runOnUiThread(task);
                    return true;
                }
                launcher.fail(callbackId, new ApiError(1, null));
                return true;
            }
            default: {
                Intent intent = launcher.createIntent(args);
                if (intent == null) {
                    launcher.fail(callbackId, new ApiError(1, null));
                } else {
                    PackageManager packageManager = ((Activity) launcher.context).getPackageManager();
                    boolean resolvable;
                    // An explicit component is checked by looking up its ActivityInfo directly; an
                    // implicit intent is resolved as in mode 0, with the fallback activity counted
                    // as no match.
                    if (intent.getComponent() != null) {
                        resolvable = intent.resolveActivityInfo(packageManager, 0) != null;
                    } else {
                        ComponentName name = intent.resolveActivity(packageManager);
                        resolvable = name != null && !"{com.android.fallback/com.android.fallback.Fallback}"
                                .equals(name.toShortString());
                    }
                    launcher.fireEvent(callbackId, resolvable);
                }
                return true;
            }
        }
    }

    public LauncherMethod(Launcher launcher, int mode) {
        this.mode = mode;
        this.launcher = launcher;
    }
}
