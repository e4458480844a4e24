/*
 * Adapts a Play services Task<Void> to the Firebase messaging plugin's listener, turning the
 * task's outcome into a single nullable exception.
 */
package listeners;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

/**
 * Hands a finished task to the plugin's completion listener: null on success, otherwise the
 * task's exception. Every call site's kind reports the same way.
 */
public final class CallbackAdapter implements OnCompleteListener<Void> {
    public final FirebaseMessagingPlugin.OnCompleteListener listener;

    public CallbackAdapter(FirebaseMessagingPlugin.OnCompleteListener listener, int kind) {
        this.listener = listener;
    }

    @Override
    public void onComplete(Task<Void> task) {
        // The listener gets one value per finished task, where null means success.
        listener.onComplete(task.isSuccessful() ? null : task.getException());
    }
}
