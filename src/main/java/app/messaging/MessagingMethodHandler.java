package app.messaging;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import g4.k_2;
import g4.u_2;
import g4.x_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import k3.i_2;
import k3.j_2;
import k3.l_2;

import listeners.CallbackAdapter;
import capture.TaskDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves several bridge methods; methodId selects the branch in whichever invoke
 * overload runs. Every branch returns true, and outcomes reach the caller only through fireEvent
 * or fail on callbackId.
 */
public final class MessagingMethodHandler implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final FirebaseMessaging messaging;

    public final int methodId;

    /**
     * The switch has only a default arm, so every methodId stores the same reference.
     */
    public MessagingMethodHandler(FirebaseMessaging messaging, int methodId) {
        this.methodId = methodId;
        switch (methodId) {
            default:
                this.messaging = messaging;
                return;
        }
    }

    /**
     * Ids 1, 3, 5, 7 and 8 have their own branches; any other id falls through to the send branch.
     */
    @Override
    public boolean invoke(String callbackId, JSONObject args) {
        switch (methodId) {
            case 1: {
                FirebaseMessaging self = this.messaging;
                FirebaseMessagingPlugin plugin = self.getPlugin();
                if (plugin == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    String uuid;
                    try {
                        // A missing or non-string "uuid" is reported as error 1 and the database
                        // is left untouched. Here the plugin check runs first, so a missing plugin
                        // gives error 1000.
                        uuid = JSONUtilities.getOptionalString(args, "uuid").get();
                    } catch (org.json.JSONException | java.util.NoSuchElementException e1) {
                        self.fail(callbackId, new ApiError(1, null));
                        return true;
                    }
                    // The database is read and changed only under plugin.lock. A null database
                    // skips the delete, yet the call still reports success.
                    synchronized (plugin.lock) {
                        LevelDB database = plugin.database;
                        if (database != null) {
                            database.delete(uuid);
                        }
                    }
                    self.fireEvent(callbackId);
                }
                return true;
            }
            case 3: {
                FirebaseMessaging self = this.messaging;
                boolean enable;
                try {
                    // "enable" defaults to true when absent. Arguments are read before the plugin
                    // check, so bad input gives error 1 even when the plugin is gone.
                    enable = JSONUtilities
                            .getOptionalBoolean(args, "enable", /*defaultValue=*/true)
                            .get();
                } catch (JSONException | NoSuchElementException e1) {
                    self.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    com.google.firebase.messaging.FirebaseMessaging firebaseMessaging =
                            com.google.firebase.messaging.FirebaseMessaging.c();
                    com.google.firebase.messaging.FirebaseMessaging.a_2 autoInit = firebaseMessaging.g;
                    // The preference write, the handler removal and the field update all happen
                    // while holding autoInit, so code locking the same object sees them together.
                    synchronized (autoInit) {
                        autoInit.a();
                        x3.b_2 handler = autoInit.c;
                        if (handler != null) {
                            autoInit.a.a(n3.a_2.class, handler);
                            autoInit.c = null;
                        }
                        com.google.firebase.a_2 app = firebaseMessaging.a;
                        app.a();
                        // The flag is stored under "auto_init" in the
                        // "com.google.firebase.messaging" preferences, so it outlasts a restart;
                        // apply() writes to disk asynchronously.
                        SharedPreferences.Editor editor = app.a.getSharedPreferences("com.google.firebase.messaging", 0).edit();
                        editor.putBoolean("auto_init", enable);
                        editor.apply();
                        // Only enabling starts the follow-up call; disabling just records the
                        // flag.
                        if (enable) {
                            firebaseMessaging.i();
                        }

                        autoInit.d = enable;
                    }
                    self.fireEvent(callbackId);
                }
                return true;
            }
            case 5: {
                FirebaseMessaging self = this.messaging;
                boolean enable;
                try {
                    enable = JSONUtilities
                            .getOptionalBoolean(args, "enable", /*defaultValue=*/true)
                            .get();
                } catch (JSONException | NoSuchElementException e1) {
                    self.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    com.google.firebase.messaging.FirebaseMessaging.c();
                    com.google.firebase.a_2 app = com.google.firebase.a_2.b();
                    app.a();
                    // Only this preference is written; nothing else changes in this branch.
                    app.a.getSharedPreferences("com.google.firebase.messaging", 0)
                            .edit()
                            .putBoolean("export_to_big_query", enable)
                            .apply();
                    self.fireEvent(callbackId);
                }
                return true;
            }
            case 7: {
                FirebaseMessaging self = this.messaging;
                String topic;
                try {
                    topic = JSONUtilities.getOptionalString(args, "topic").get();
                } catch (JSONException | NoSuchElementException e1) {
                    self.fail(callbackId, new ApiError(1, null));
                    return true;
                }
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    // Cases 7 and 8 differ only in the second argument, the callback kind and the
                    // adapter variant; both report through MessagingCallback.
                    MessagingCallback callback = new MessagingCallback(self, callbackId, 1);
                    com.google.firebase.messaging.FirebaseMessaging.c().i
                            .n(new u.b_2(topic, 1))
                            .b(new CallbackAdapter(callback, 0));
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
                    com.google.firebase.messaging.FirebaseMessaging.c().i
                            .n(new u.b_2(topic, 2))
                            .b(new CallbackAdapter(callback, 2));
                }
                return true;
            }
            // Only "receiver" is required; the other fields default to null and "ttl" to -1.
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
                    Map<String, String> data = null;
                    if (messageData != null) {
                        data = new HashMap<>();
                        // Every value is stored as its toString(), so numbers and nested objects
                        // arrive as strings; {"n":5,"o":{"a":1}} becomes "n" -> "5" and "o" ->
                        // "{"a":1}".
                        for (Iterator<String> key = messageData.keys(); key.hasNext(); ) {
                            String k = key.next();
                            try {
                                data.put(k, messageData.get(k).toString());
                            } catch (JSONException e) {
                                self.fail(callbackId, new ApiError(1, null));
                                return true;
                            }
                        }
                    }

                    Bundle bundle = new Bundle();
                    j0.a_2<String, String> fillInParams = new j0.a_2<>();

                    // Parsing accepted an empty string, so emptiness is checked here; it ends in
                    // IllegalArgumentException rather than a call to fail.
                    if (TextUtils.isEmpty(to)) {
                        throw new IllegalArgumentException("Invalid to: ".concat(String.valueOf(to)));
                    } else {
                        bundle.putString("google.to", to);
                    }

                    if (messageType != null) {
                        bundle.putString("message_type", messageType);
                    }

                    if (messageId != null) {
                        bundle.putString("google.message_id", messageId);
                    }

                    if (data != null) {
                        fillInParams.clear();
                        fillInParams.putAll(data);
                    }

                    if (collapseKey != null) {
                        bundle.putString("collapse_key", collapseKey);
                    }

                    // The TTL is written only when positive, so the default -1 and an explicit 0
                    // both leave "google.ttl" unset; 3600 is sent as the string "3600".
                    if (timeToLive > 0) {
                        bundle.putString("google.ttl", String.valueOf(timeToLive));
                    }

                    com.google.firebase.messaging.FirebaseMessaging firebaseMessaging =
                            com.google.firebase.messaging.FirebaseMessaging.c();
                    Bundle sendParams = new Bundle();

                    // Data pairs are copied first and putAll(bundle) second, so a data key equal
                    // to one set above, such as "google.to", is overwritten by that value.
                    for (Map.Entry<String, String> entry : fillInParams.entrySet()) {
                        sendParams.putString(entry.getKey(), entry.getValue());
                    }
                    sendParams.putAll(bundle);
                    bundle.remove("from");

                    x_2 remoteMessage = new x_2(sendParams);
                    // The receiver is read back from the message built from sendParams, which
                    // after the copy order above is always the value set from "receiver".
                    String to2 = remoteMessage.j.getString("google.to");
                    if (TextUtils.isEmpty(to2)) {
                        throw new IllegalArgumentException("Missing 'to'");
                    } else {
                        Intent intent =
                                new Intent("com.google.android.gcm.intent.SEND");
                        Intent appIntent = new Intent();
                        appIntent.setPackage("com.google.example.invalidpackage");
                        // 67108864 is PendingIntent.FLAG_IMMUTABLE
                        intent.putExtra(
                                "app",
                                PendingIntent.getBroadcast(firebaseMessaging.d, 0, appIntent, 67108864));
                        // Limiting the intent to "com.google.android.gms" and requiring the
                        // GTALK_SERVICE permission restricts which receivers get the broadcast.
                        intent.setPackage("com.google.android.gms");
                        intent.putExtras(remoteMessage.j);
                        firebaseMessaging.d.sendOrderedBroadcast(
                                intent, "com.google.android.gtalkservice.permission.GTALK_SERVICE");
                    }
                    // Success is reported once the broadcast is handed off; no delivery result is
                    // awaited.
                    self.fireEvent(callbackId);
                }
                return true;
            }
        }
    }

    /**
     * Ids 0, 2, 4 and 6 have their own branches; any other id lists the stored messages.
     */
    @Override
    public boolean invoke(String callbackId) {
        switch (methodId) {
            case 0: {
                FirebaseMessaging self = this.messaging;
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    MessagingCallback callback = new MessagingCallback(self, callbackId, 2);
                    com.google.firebase.messaging.FirebaseMessaging firebaseMessaging =
                            com.google.firebase.messaging.FirebaseMessaging.c();
                    z3.a_2 instanceId = firebaseMessaging.b;
                    i_2 tokenTask;
                    // Either path yields a task whose completion is forwarded to callback.
                    if (instanceId != null) {
                        tokenTask = instanceId.b();
                    } else {
                        j_2 taskSource = new j_2<>();

                        firebaseMessaging.h.execute(
                                new k_2(firebaseMessaging, taskSource, 0));

                        tokenTask = taskSource.a;
                    }
                    tokenTask.b(new TaskDispatcher(callback));
                }
                return true;
            }
            case 2: {
                FirebaseMessaging self = this.messaging;
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    MessagingCallback callback = new MessagingCallback(self, callbackId, 3);
                    com.google.firebase.messaging.FirebaseMessaging firebaseMessaging =
                            com.google.firebase.messaging.FirebaseMessaging.c();
                    i_2 resultTask;
                    if (firebaseMessaging.b != null) {
                        j_2 taskSource = new j_2<>();
                        firebaseMessaging.h.execute(new k_2(firebaseMessaging, taskSource, 1));
                        resultTask = taskSource.a;
                    } else if (firebaseMessaging.f() == null) {
                        resultTask = l_2.e(null);
                    } else {
                        j_2 taskSource2 = new j_2<>();
                        // This path creates a new single-thread executor on every call, with its
                        // thread named "Firebase-Messaging-Network-Io".
                        Executors.newSingleThreadExecutor(new p2.a_2("Firebase-Messaging-Network-Io"))
                                .execute(new k_2(firebaseMessaging, taskSource2, 2));
                        resultTask = taskSource2.a;
                    }

                    resultTask.b(new CallbackAdapter(callback, 1));
                }
                return true;
            }
            case 4: {
                FirebaseMessaging self = this.messaging;
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    self.fireEvent(callbackId, com.google.firebase.messaging.FirebaseMessaging.c().g());
                }
                return true;
            }
            case 6: {
                FirebaseMessaging self = this.messaging;
                if (self.getPlugin() == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    com.google.firebase.messaging.FirebaseMessaging.c();
                    self.fireEvent(callbackId, u_2.a());
                }
                return true;
            }
            // Lists stored messages as items {"uuid": key, "remoteMessage": parsed value}. Values
            // that are null or parse to null are left out, and order follows HashMap iteration,
            // not key order.
            default: {
                FirebaseMessaging self = this.messaging;
                FirebaseMessagingPlugin plugin = self.getPlugin();
                if (plugin == null) {
                    self.fail(callbackId, new ApiError(1000, null));
                } else {
                    List<Object> ret = new ArrayList<>();
                    Map<String, Object> map = new HashMap<>();
                    // Values are collected under the lock; the result list is built after it is
                    // released.
                    synchronized (plugin.lock) {
                        LevelDB database = plugin.database;
                        if (database != null) {
                            for (String key : database.keyStrings()) {
                                String value = plugin.database.get(key);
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
                    self.fireEvent(callbackId, ret);
                }
                return true;
            }
        }
    }
}
