/*
 * Turns the outcome of a messaging task into a reply on a FirebaseMessaging bridge object for one
 * callback id. onComplete reports success through fireEvent when no exception arrives. Otherwise
 * it converts the exception with toApiError and passes it to fail. onGetToken works the same way
 * but adds the token to the success event. All three fields are final and set in the constructor,
 * so one instance serves exactly one pending call.
 */
package app.messaging;

import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

public final class MessagingCallback
        implements FirebaseMessagingPlugin.OnCompleteListener, FirebaseMessagingPlugin.OnGetTokenListener {
    public final FirebaseMessaging messaging;
    public final String callbackId;
    // Selects the completion branch; all branches report the same way.
    public final int kind;

    public MessagingCallback(FirebaseMessaging messaging, String callbackId, int kind) {
        this.kind = kind;
        this.messaging = messaging;
        this.callbackId = callbackId;
    }


    // FirebaseMessagingPlugin.OnCompleteListener
    @Override
    public void onComplete(Exception e) {
        // A null exception means the task finished without error. Kinds other than 0 and 1 fall
        // into the default branch, so no value of kind is rejected.
        switch (kind) {
            case 0:
                if (e == null) {
                    messaging.fireEvent(callbackId);
                } else {
                    messaging.fail(callbackId, FirebaseMessaging.toApiError(e));
                }
                break;
            case 1:
                if (e == null) {
                    messaging.fireEvent(callbackId);
                } else {
                    messaging.fail(callbackId, FirebaseMessaging.toApiError(e));
                }
                break;
            default:
                if (e == null) {
                    messaging.fireEvent(callbackId);
                } else {
                    messaging.fail(callbackId, FirebaseMessaging.toApiError(e));
                }
                break;
        }
    }

    /**
     * Success is judged by the token, not by the exception: a non-null token becomes the event
     * payload, and in every other case e, whatever it holds, goes through toApiError to fail.
     */
    @Override
    public void onGetToken(String token, Exception e) {
        if (token != null) {
            messaging.fireEvent(callbackId, token);
        } else {
            messaging.fail(callbackId, FirebaseMessaging.toApiError(e));
        }
    }
}
