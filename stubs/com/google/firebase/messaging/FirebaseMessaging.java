// Stand-in for Firebase Messaging (com.google.firebase:firebase-messaging): the real library needs
// the Google Play services app and Google's servers, which can't be had here. This one does the
// local work itself; only what the app calls. See README "Stand-ins".
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The application's messaging client. The token, the subscribed topics and the two flags are kept
 * in the app's preferences "com.google.firebase.messaging", so they outlast a restart. Token and
 * topic work runs on a background thread and answers play-services Tasks.
 */
public class FirebaseMessaging {
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Firebase-Messaging");
        thread.setDaemon(true);
        return thread;
    });
    private static FirebaseMessaging instance;

    private final Context context;
    private final SharedPreferences preferences;
    /** The messages handed to send, in order (Google's servers would take them). */
    final List<RemoteMessage> sent = Collections.synchronizedList(new ArrayList<>());

    private FirebaseMessaging(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    /** The instance of the running application (the real one takes it from FirebaseApp). */
    public static synchronized FirebaseMessaging getInstance() {
        Context application = ActivityThread.currentApplication();
        if (instance == null || instance.context != application) {
            instance = new FirebaseMessaging(application);
        }
        return instance;
    }

    /** The stored token; a new one is issued, stored and told to the app's service when none is. */
    public Task<String> getToken() {
        return Tasks.call(EXECUTOR, () -> {
            String token = preferences.getString("token", null);
            if (token == null) {
                // Makes the token here from 24 random bytes, which give 32 URL-safe Base64
                // characters without padding; the real library gets its token from Google's
                // servers.
                byte[] bytes = new byte[24];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                preferences.edit().putString("token", token).commit();
                // Calls onNewToken on this background thread, on a service object made by
                // reflection that Android never starts; the real library delivers the token to the
                // service Android runs.
                tellServices(token);
            }
            return token;
        });
    }

    /** Forgets the token; the next getToken issues another. */
    public Task<Void> deleteToken() {
        return Tasks.call(EXECUTOR, () -> {
            preferences.edit().remove("token").commit();
            return null;
        });
    }

    public boolean isAutoInitEnabled() {
        // Defaults to true without reading the manifest's firebase_messaging_auto_init_enabled
        // metadata, which the real library consults when nothing is stored.
        return preferences.getBoolean("auto_init", true);
    }

    /** Enabling makes sure a token exists. */
    public void setAutoInitEnabled(boolean enable) {
        preferences.edit().putBoolean("auto_init", enable).apply();
        if (enable) {
            getToken();
        }
    }

    public boolean deliveryMetricsExportToBigQueryEnabled() {
        return preferences.getBoolean("export_to_big_query", false);
    }

    public void setDeliveryMetricsExportToBigQuery(boolean enable) {
        preferences.edit().putBoolean("export_to_big_query", enable).apply();
    }

    /** Fails with IllegalArgumentException for a name outside [a-zA-Z0-9-_.~%]{1,900}. */
    public Task<Void> subscribeToTopic(String topic) {
        return changeTopics(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return changeTopics(topic, false);
    }

    /** Takes a message with a receiver ("google.to") and keeps it in sent. */
    public void send(RemoteMessage message) {
        if (TextUtils.isEmpty(message.bundle.getString("google.to"))) {
            throw new IllegalArgumentException("Missing 'to'");
        }
        sent.add(message);
    }

    private Task<Void> changeTopics(String topic, boolean subscribe) {
        return Tasks.call(EXECUTOR, () -> {
            if (topic == null || !TOPIC.matcher(topic).matches()) {
                throw new IllegalArgumentException("Invalid topic name: " + topic);
            }
            Set<String> topics = new HashSet<>(preferences.getStringSet("topics", Collections.emptySet()));
            if (subscribe) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
            preferences.edit().putStringSet("topics", topics).commit();
            return null;
        });
    }

    /** Finds the app's services for com.google.firebase.MESSAGING_EVENT, as Android resolves them. */
    private void tellServices(String token) throws ReflectiveOperationException {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            FirebaseMessagingService service = (FirebaseMessagingService) Class
                    .forName(info.serviceInfo.name, true, context.getClassLoader()).getConstructor().newInstance();
            service.newToken(context, token);
        }
    }
}
