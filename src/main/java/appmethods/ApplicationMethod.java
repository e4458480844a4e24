/*
 * Runs one application call. It casts application.context to Activity, so this class works only
 * when the API was created with an activity context. Both branches post their UI work through
 * runOnUiThread and return true at once.
 */
package appmethods;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import capture.IntentLauncher;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.application.Application;

/**
 * The application API's methods, chosen by index: 0 terminate, 1 openApplicationSettings.
 */
public final class ApplicationMethod implements ApiExecutor.NoArgMethod {
    public final Application application;
    public final int index;

    public ApplicationMethod(Application application, int index) {
        this.application = application;
        this.index = index;
    }

    @Override
    public boolean invoke(String callbackId) {
        Activity activity = (Activity) application.context;
        if (index == 0) {
            // The page gets its success before the activity task ends.
            application.fireEvent(callbackId);
            // finishAndRemoveTask also takes the task out of the recent-apps list.
            activity.runOnUiThread(activity::finishAndRemoveTask);
        } else {
            // This app's details page in the system settings; success, or error 1000 when no
            // activity shows it.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            // IntentLauncher built with a callbackId starts the intent on the UI thread and
            // answers the call itself.
            activity.runOnUiThread(new IntentLauncher(application, intent, callbackId));
        }
        return true;
    }
}
