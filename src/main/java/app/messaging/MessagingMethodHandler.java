/*
 * Dispatches bridged messaging API calls onto the Firebase Cloud Messaging SDK and the plugin's
 * LevelDB store of messages, choosing the operation by the methodId fixed at construction. The
 * one-argument invoke serves calls without arguments: fetching or deleting the token, reading the
 * auto-init and delivery-metrics flags, and listing stored messages. The two-argument invoke
 * serves calls that take a JSON argument object: deleting a stored message, setting those flags,
 * subscribing to or unsubscribing from a topic, and sending a message. Every path checks that the
 * bridge has a plugin, replying with error 1000 when it does not, and answers on the same callback
 * id through fail or fireEvent. Asynchronous SDK tasks answer later through a MessagingCallback,
 * and store access is guarded by the plugin's lock. Both methods return true on every path.
 */
package app.messaging;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import listeners.CallbackAdapter;
import capture.CallbackDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessagingMethodHandler implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final FirebaseMessaging messaging;

    /**
     * methodId picks the branch in both invoke overloads, and their case labels do not overlap. An
     * id that belongs to one overload therefore falls into the other overload's default branch
     * when called through the wrong one.
     */
    public final int methodId;

    public MessagingMethodHandler(FirebaseMessaging messaging, int methodId) {
        this.methodId = methodId;
        // The switch has only a default branch, so messaging is stored for any methodId and no id
        // is rejected here.
        switch (methodId) {
            default:
                this.messaging = messaging;
                return;
        }
    }

    @Override
    public boolean invoke(String callbackId, JSONObject args) {
        switch (methodId) {
            // Removes one stored message by its uuid key. The plugin is checked before the
            // arguments here, so a missing plugin reports 1000 even when uuid is absent.
            case 1: {
                FirebaseMessaging self = this.messaging;
                FirebaseMessagingPlugin plugin = self.getPlugin();
                if (plugin == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    String uuid;
                    try {
                        // An absent uuid leaves the optional empty, so get() throws
                        // NoSuchElementException; that and a JSONException from the parser both
                        // answer with error 1.
                        uuid = JSONUtilities.getOptionalString(args, "uuid").get();
                    } catch (JSONException | NoSuchElementException e) {
                        self.fail(callbackId, new ApiError(1, null));
                        return true;
                    }
                    // Holding plugin.lock makes the null check on database and the delete one step
                    // with respect to other holders of the lock, such as the listing branch below.
                    synchronized (plugin.lock) {
                        LevelDB database = plugin.database;
                        if (database != null) {
                            database.delete(uuid);
                        }
                    }
                    // This runs outside the lock and also when database is null, so a missing
                    // store still reports success.
                    self.fireEvent(callbackId);
                }
                return true;
            }
            // Sets the SDK's auto-init flag; an absent enable key defaults to true, and the
            // arguments are parsed before the plugin is checked.
            case 3: {
                FirebaseMessaging self = this.messaging;
                boolean enable;
                try {
                    enable = JSONUtilities
                            .getOptionalBoolean(args, "enable", /*defaultValue=*/true)
                            .get();
                } catch (JSONException | NoSuchElementException e) {
                    self.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().setAutoInitEnabled(enable);
                    self.fireEvent(callbackId);
                }
                return true;
            }
            // Same shape as case 3, but this one toggles delivery-metrics export to BigQuery,
            // again with enable defaulting to true.
            case 5: {
                FirebaseMessaging self = this.messaging;
                boolean enable;
                try {
                    enable = JSONUtilities
                            .getOptionalBoolean(args, "enable", /*defaultValue=*/true)
                            .get();
                } catch (JSONException | NoSuchElementException e) {
                    self.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(enable);
                    self.fireEvent(callbackId);
                }
                return true;
            }
            case 7: {
                FirebaseMessaging self = this.messaging;
                String topic;
                try {
                    // topic has no default, so an absent key fails with error 1 before the plugin
                    // is looked at.
                    topic = JSONUtilities.getOptionalString(args, "topic").get();
                } catch (JSONException | NoSuchElementException e) {
                    self.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    // Cases 7 and 8 differ only in the call, the callback kind and the adapter
                    // variant; both report through MessagingCallback.
                    MessagingCallback callback = new MessagingCallback(self, callbackId, 1);
                    // Nothing is answered here; the reply is deferred until the subscribe task
                    // completes and notifies the adapter that wraps the callback.
                    com.google.firebase.messaging.FirebaseMessaging.getInstance()
                            .subscribeToTopic(topic)
                            .addOnCompleteListener(new CallbackAdapter(callback, 0));
                }
                return true;
            }
            case 8: {
                FirebaseMessaging self = this.messaging;
                String topic;
                try {
                    topic = JSONUtilities.getOptionalString(args, "topic").get();
                } catch (JSONException | NoSuchElementException e) {
                    self.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    MessagingCallback callback = new MessagingCallback(self, callbackId, 0);
                    // As in case 7, the answer waits for the unsubscribe task to finish.
                    com.google.firebase.messaging.FirebaseMessaging.getInstance()
                            .unsubscribeFromTopic(topic)
                            .addOnCompleteListener(new CallbackAdapter(callback, 2));
                }
                return true;
            }
            // Any other methodId sends a message built from args. receiver is required; messageId,
            // messageType, message, ttl and collapseKey are optional, where null, or -1 for ttl,
            // marks them as not given.
            default: {
                FirebaseMessaging self = this.messaging;
                String to;
                String messageId;
                String messageType;
                JSONObject messageData;
                int timeToLive;
                String collapseKey;
                try {
                    to =
                            JSONUtilities.getOptionalString(args, "receiver").get();
                    messageId =
                            JSONUtilities.getOptionalStringOrDefault(args, "messageId", null).get();
                    messageType =
                            JSONUtilities.getOptionalStringOrDefault(args, "messageType", null).get();
                    messageData =
                            JSONUtilities.getOptionalJsonObjectOrDefault(args, "message", null).get();
                    timeToLive =
                            JSONUtilities.getOptionalIntOrDefault(args, "ttl", -1).get();
                    collapseKey =
                            JSONUtilities.getOptionalStringOrDefault(args, "collapseKey", null).get();
                } catch (JSONException | NoSuchElementException e) {
                    self.fail(callbackId, new ApiError(1, null));
                    return true;
                }

                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    // data stays null when no message object is supplied, so setData is skipped.
                    // An empty object instead yields an empty map, and that map is still set.
                    Map<String, String> data = null;
                    if (messageData != null) {
                        data = new HashMap<>();
                        for (Iterator<String> keys = messageData.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            try {
                                // Each value is flattened to its toString form because the builder
                                // takes string-to-string data. For example, {"n": 3, "o": {"a":
                                // 1}} becomes n to "3" and o to "{"a":1}".
                                data.put(key, messageData.get(key).toString());
                            } catch (JSONException e) {
                                // One failing key aborts the whole send with error 1, and the
                                // entries already copied are dropped.
                                self.fail(callbackId, new ApiError(1, null));
                                return true;
                            }
                        }
                    }

                    // An empty receiver ends in the builder's IllegalArgumentException rather
                    // than a call to fail.
                    RemoteMessage.Builder builder = new RemoteMessage.Builder(to);

                    // Each optional field is applied only when it was provided; otherwise the
                    // builder's own value is left in place.
                    if (messageType != null) {
                        builder.setMessageType(messageType);
                    }

                    if (messageId != null) {
                        builder.setMessageId(messageId);
                    }

                    if (data != null) {
                        builder.setData(data);
                    }

                    if (collapseKey != null) {
                        builder.setCollapseKey(collapseKey);
                    }

                    // The TTL is set only when positive, so the default -1 and an explicit 0 both
                    // leave it unset.
                    if (timeToLive > 0) {
                        builder.setTtl(timeToLive);
                    }

                    com.google.firebase.messaging.FirebaseMessaging.getInstance().send(builder.build());
                    // Success is reported once the message is handed off; no delivery result is
                    // awaited.
                    self.fireEvent(callbackId);
                }
                return true;
            }
        }
    }

    @Override
    public boolean invoke(String callbackId) {
        // Serves the calls that take no arguments. Ids 0, 2, 4 and 6 have their own cases, and
        // every other id lists the stored messages.
        switch (methodId) {
            // Fetches the registration token asynchronously. The dispatcher is handed the
            // callback, whose onGetToken accepts the token, and the reply is deferred until the
            // task completes.
            case 0: {
                FirebaseMessaging self = this.messaging;
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    MessagingCallback callback = new MessagingCallback(self, callbackId, 2);
                    com.google.firebase.messaging.FirebaseMessaging.getInstance()
                            .getToken()
                            .addOnCompleteListener(new CallbackDispatcher(callback));
                }
                return true;
            }
            // Deletes the token; as with topic changes, the reply waits for the task to complete.
            case 2: {
                FirebaseMessaging self = this.messaging;
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    MessagingCallback callback = new MessagingCallback(self, callbackId, 3);
                    com.google.firebase.messaging.FirebaseMessaging.getInstance()
                            .deleteToken()
                            .addOnCompleteListener(new CallbackAdapter(callback, 1));
                }
                return true;
            }
            // Reads the auto-init flag synchronously and returns it as the event value.
            case 4: {
                FirebaseMessaging self = this.messaging;
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    self.fireEvent(callbackId, com.google.firebase.messaging.FirebaseMessaging.getInstance().isAutoInitEnabled());
                }
                return true;
            }
            // Same as case 4, but for the delivery-metrics export flag.
            case 6: {
                FirebaseMessaging self = this.messaging;
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    self.fireEvent(callbackId,
                            com.google.firebase.messaging.FirebaseMessaging.getInstance().deliveryMetricsExportToBigQueryEnabled());
                }
                return true;
            }
            // Lists the stored messages as an array of objects, each holding a uuid and a
            // remoteMessage entry.
            default: {
                FirebaseMessaging self = this.messaging;
                FirebaseMessagingPlugin plugin = self.getPlugin();
                if (plugin == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    List<Object> ret = new ArrayList<>();
                    // Entries are gathered into this map under the lock, and the array is built
                    // only after the lock is released. The array order is therefore whatever
                    // HashMap iteration gives, not the order of the store's keys.
                    Map<String, Object> map = new HashMap<>();
                    synchronized (plugin.lock) {
                        LevelDB database = plugin.database;
                        if (database != null) {
                            for (String key : database.keyStrings()) {
                                String value = plugin.database.get(key);
                                // Keys whose value is missing, or whose value parses to null, are
                                // skipped, so the result can hold fewer entries than keyStrings
                                // returned.
                                if (value != null) {
                                    Object remoteMessage = JSONUtilities.parseValue(value);
                                    if (remoteMessage != null) {
                                        map.put(key, remoteMessage);
                                    }
                                }
                            }
                        }
                    }
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        Map<String, Object> item = new HashMap<>();
                        item.put("uuid", entry.getKey());
                        item.put("remoteMessage", entry.getValue());
                        ret.add(item);
                    }
                    // With no database, or with nothing stored, the reply is an empty list rather
                    // than an error.
                    self.fireEvent(callbackId, ret);
                }
                return true;
            }
        }
    }
}
