/*
 * Forwards FirebaseMessagingService callbacks to the listener lists of the messaging plugin that
 * getPlugin fetches. A new token goes to each non-null token listener, and a deleted-messages
 * notice goes to each non-null deleted-messages listener. onMessageReceived has an empty body
 * here.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

/**
 * Service that forwards Firebase Cloud Messaging events to the listeners registered in
 * {@link FirebaseMessagingPlugin}.
 */
public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    @Override
    public void onNewToken(@NonNull String newToken) {
        final FirebaseMessagingPlugin plugin = getPlugin();
        // Without the plugin, the token is not delivered to any listener.
        if (plugin == null) {
            return;
        }

        // The synchronized list's monitor is held while iterating, as Collections.synchronizedList
        // requires, and null entries are skipped.
        synchronized (plugin.newTokenListeners) {
            for (FirebaseMessagingPlugin.OnNewTokenListener listener : plugin.newTokenListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onNewToken(plugin, newToken);
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        final FirebaseMessagingPlugin plugin = getPlugin();
        if (plugin == null) {
            return;
        }

        // The same locking and null-skipping rule as for tokens applies here.
        synchronized (plugin.deletedMessagesListeners) {
            for (FirebaseMessagingPlugin.OnDeletedMessagesListener listener :
                    plugin.deletedMessagesListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onDeletedMessages(plugin);
            }
        }
    }

    /**
     * The first call may create the plugin and run its onCreate. It returns null when the name is
     * not registered or the instance is not a FirebaseMessagingPlugin.
     */
    @Nullable
    public final FirebaseMessagingPlugin getPlugin() {
        @Nullable final IPluginBase basePlugin = PluginManager.getInstance()
                .getPlugin("firebase_messaging");
        return (basePlugin instanceof FirebaseMessagingPlugin) ?
                (FirebaseMessagingPlugin)basePlugin : null;
    }
}
