/*
 * Forwards API and Firebase callbacks to one of four targets chosen by constructor, which also
 * records a kind code. The two-argument invoke switches on that code to update contents or resize
 * an image. The no-argument invoke treats the target as a notification and opens the app's
 * notification settings. onComplete passes a token result or error to a listener. Each method
 * casts the target, so it must run only on an instance built for the matching type.
 */
package capture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.contents.Contents;
import jp.co.gallarix.hybridapp.appbase.api.image.Image;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import org.json.JSONObject;

/**
 * Shared callback implementation; {@code kind} selects the target type and the behaviour of each method.
 */
public final class CallbackDispatcher implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod, OnCompleteListener<String> {
    /**
     * Set to 18, 19, 20 or 21 by the Contents, Image, Notification and token-listener constructors
     * respectively.
     */
    public final int kind;
    public final Object target;

    @Override
    public boolean invoke(String callId) {
        ApiExecutor executor = (Notification) this.target;
        Context context = executor.context;
        Activity activity = (Activity) context;
        Context applicationContext = context.getApplicationContext();
        String packageName = applicationContext.getPackageName();
        // On Android 8.0 (API 26) and later this opens the per-app notification settings by
        // package extra; older versions open the app details screen through a package URI.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", packageName) : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));
        intent.putExtra("app_package", packageName).putExtra("app_uid", applicationContext.getApplicationInfo().uid);
        try {
            activity.startActivity(intent);
            executor.fireEvent(callId);
            return true;
        } catch (ActivityNotFoundException notFound) {
            // When no activity handles the settings intent, the call is reported as failed with no
            // payload, yet true is still returned.
            executor.fail(callId, null);
            return true;
        }
    }

    @Override
    public void onComplete(Task<String> task) {
        // A successful task gives the token with a null error; otherwise the token is null and the
        // task's exception is passed.
        boolean successful = task.isSuccessful();
        ((FirebaseMessagingPlugin.OnGetTokenListener) this.target).onGetToken(successful ? task.getResult() : null, successful ? null : task.getException());
    }

    public CallbackDispatcher(Contents target) {
        kind = 18;
        this.target = target;
    }

    public CallbackDispatcher(Image target) {
        kind = 19;
        this.target = target;
    }

    public CallbackDispatcher(Notification target) {
        kind = 20;
        this.target = target;
    }

    public CallbackDispatcher(FirebaseMessagingPlugin.OnGetTokenListener target) {
        kind = 21;
        this.target = target;
    }

    @Override
    public boolean invoke(String callId, JSONObject args) {
        switch (kind) {
            case 18:
                Contents.performUpdateContents((Contents) target, callId, args);
                return true;
            // Kind 19 reaches this branch; the cast requires an Image target.
            default:
                Image.doResize((Image) target, callId, args);
                return true;
        }
    }
}
