/*
 * Exposes messaging calls to script and relays plugin callbacks as script events. The constructor
 * binds eleven method names to MessagingMethodHandler instances, each keyed by an id. If the
 * "firebase_messaging" plugin is loaded, the constructor then adds this object to the plugin's
 * three listener lists. shutdown removes it from the same three lists, so the two must stay paired
 * or the plugin keeps a reference to this executor and calls it.
 */
package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import app.messaging.MessagingMethodHandler;

public class FirebaseMessaging extends ApiExecutor implements FirebaseMessagingPlugin.OnNewTokenListener,
        FirebaseMessagingPlugin.OnMessageReceivedListener, FirebaseMessagingPlugin.OnDeletedMessagesListener {

    /**
     * Wraps any exception as error code 1001 carrying the exception's message. A null exception
     * gives 1001 with a null message.
     */
    public static ApiError toApiError(Exception e) {
        return new ApiError(1001, null != e ? e.getMessage() : null);
    }

    /**
     * Looks the plugin up by name on each call. It returns null when the plugin is absent or is
     * not a FirebaseMessagingPlugin, so every caller must check for null.
     */
    public final FirebaseMessagingPlugin getPlugin() {
        final PluginManager manager = PluginManager.getInstance();
        final IPluginBase plugin = manager.getPlugin("firebase_messaging");
        return plugin instanceof FirebaseMessagingPlugin ? (FirebaseMessagingPlugin)plugin : null;
    }

    public FirebaseMessaging(Context context) {
        super(context);

        //@formatter:off
        registerNoArgMethod("getFcmToken", new MessagingMethodHandler(this, 0));
        registerNoArgMethod("deleteToken", new MessagingMethodHandler(this, 2));
        registerObjectMethod("setAutoInitEnabled", new MessagingMethodHandler(this, 3));
        registerNoArgMethod("isAutoInitEnabled", new MessagingMethodHandler(this, 4));
        registerObjectMethod("setDeliveryMetricsExportToBigQuery", new MessagingMethodHandler(this, 5));
        registerNoArgMethod("deliveryMetricsExportToBigQueryEnabled", new MessagingMethodHandler(this, 6));
        registerObjectMethod("subscribeToTopic", new MessagingMethodHandler(this, 7));
        registerObjectMethod("unsubscribeFromTopic", new MessagingMethodHandler(this, 8));
        registerObjectMethod("send", new MessagingMethodHandler(this, 9));
        registerNoArgMethod("getMessages", new MessagingMethodHandler(this, 10));
        // Each id from 0 to 10 is used exactly once; deleteMessage takes id 1 even though it is
        // registered last.
        registerObjectMethod("deleteMessage", new MessagingMethodHandler(this, 1));
        //@formatter:on

        final FirebaseMessagingPlugin plugin = getPlugin();
        // When the plugin is not loaded, nothing is subscribed, so no messaging events ever reach
        // script from this instance.
        if (null != plugin) {
            plugin.newTokenListeners.add(FirebaseMessaging.this);
            plugin.messageListeners.add(FirebaseMessaging.this);
            plugin.deletedMessagesListeners.add(FirebaseMessaging.this);
        }
    }

    @Override
    public void shutdown() {
        // Looks the plugin up again rather than keeping a reference, so it removes from whatever
        // instance the manager returns now.
        final FirebaseMessagingPlugin plugin = getPlugin();
        if (null != plugin) {
            plugin.newTokenListeners.remove(FirebaseMessaging.this);
            plugin.messageListeners.remove(FirebaseMessaging.this);
            plugin.deletedMessagesListeners.remove(FirebaseMessaging.this);
        }
    }

    /**
     * Each new token goes to script as firebase_messaging_new_token, with a single "token" key.
     */
    @Override
    public void onNewToken(FirebaseMessagingPlugin plugin, String token) {
        final Map<String, Object> event = new HashMap<>();
        event.put("token", token);

        dispatchEvent("firebase_messaging_new_token", event);
    }

    /**
     * Forwards the plugin's uuid and remote-message map unchanged, under the keys "uuid" and
     * "remoteMessage".
     */
    @Override
    public void onMessageReceived(FirebaseMessagingPlugin plugin, String uuid, Map<String, Object> remoteMessage) {
        final Map<String, Object> event = new HashMap<>();
        event.put("uuid", uuid);
        event.put("remoteMessage", remoteMessage);

        dispatchEvent("firebase_messaging_message_received", event);
    }

    @Override
    public void onDeletedMessages(FirebaseMessagingPlugin plugin) {
        // This event carries no payload, only its name.
        dispatchEvent("firebase_messaging_deleted_messages", null);
    }
}
