package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import g4.v_2;
import g4.x_2;

import j0.a_2;

import java.util.HashMap;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

/**
 * Receives messages sent by Firebase Cloud Messaging service.
 */
public class MessagingReceiver extends BroadcastReceiver {
    /**
     * Turns the broadcast extras into a map and stores it as JSON under a random key. Then it
     * passes the key and the map to every message listener.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final x_2 remoteMessage = new x_2(intent.getExtras());
        // May instantiate the plugin on first use. If the plugin is missing or of another type,
        // the message is dropped.
        @Nullable final IPluginBase basePlugin = PluginManager.getInstance()
                .getPlugin("firebase_messaging");
        @Nullable final FirebaseMessagingPlugin plugin = (basePlugin instanceof
                FirebaseMessagingPlugin) ? (FirebaseMessagingPlugin)basePlugin : null;
        if (plugin == null) {
            return;
        }

        final HashMap<String, Object> dataMap = new HashMap<>();

        // extras.senderId()
        final String senderId = remoteMessage.j.getString("google.c.sender.id");
        if (senderId != null) {
            dataMap.put("senderId", senderId);
        }

        // extras.from()
        final String from = remoteMessage.j.getString("from");
        if (from != null) {
            dataMap.put("from", from);
        }

        // extras.to()
        final String to = remoteMessage.j.getString("google.to");
        if (to != null) {
            dataMap.put("to", to);
        }

        // extras.data()
        if (remoteMessage.k == null) {
            final Bundle extras = remoteMessage.j;
            final a_2<String, String> data = new a_2<>();
            for (String key : extras.keySet()) {
                final Object value = extras.get(key);
                if (value instanceof String) {
                    final String stringValue = (String) value;
                    // Skip reserved keys of the messaging service.
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        data.put(key, stringValue);
                    }
                }
            }
            remoteMessage.k = data;
        }
        // Put even when empty, so "data" is always present.
        dataMap.put("data", remoteMessage.k);

        // extras.collapseKey()
        final String collapseKey = remoteMessage.j.getString("collapse_key");
        if (collapseKey != null) {
            dataMap.put("collapseKey", collapseKey);
        }

        // extras.messageId()
        String messageId = remoteMessage.j.getString("google.message_id");
        // Falls back to "message_id" when the "google." key is absent.
        if (messageId == null) {
            messageId = remoteMessage.j.getString("message_id");
        }
        if (messageId != null) {
            dataMap.put("messageId", messageId);
        }

        // extras.messageType()
        final String messageType = remoteMessage.j.getString("message_type");
        if (messageType != null) {
            dataMap.put("messageType", messageType);
        }

        // extras.sentTime()
        final Object sentTimeValue = remoteMessage.j.get("google.sent_time");
        // The sent time may arrive as a Long or a String. An absent or unparsable value becomes 0;
        // for example "12x" logs a warning and yields 0.
        long sentTime;
        if (sentTimeValue instanceof Long) {
            sentTime = (Long) sentTimeValue;
        } else if (sentTimeValue instanceof String) {
            try {
                sentTime = Long.parseLong((String) sentTimeValue);
            } catch (NumberFormatException e) {
                Log.w("FirebaseMessaging", "Invalid sent time: " + sentTimeValue);
                sentTime = 0L;
            }
        } else {
            sentTime = 0L;
        }
        dataMap.put("sentTime", sentTime);

        // extras.ttl()
        final Object ttlValue = remoteMessage.j.get("google.ttl");
        // Same handling as sentTime, but parsed as an int.
        int ttl;
        if (ttlValue instanceof Integer) {
            ttl = (Integer) ttlValue;
        } else if (ttlValue instanceof String) {
            try {
                ttl = Integer.parseInt((String) ttlValue);
            } catch (NumberFormatException e) {
                Log.w("FirebaseMessaging", "Invalid TTL: " + ttlValue);
                ttl = 0;
            }
        } else {
            ttl = 0;
        }
        dataMap.put("ttl", ttl);

        // extras.originalPriority()
        final String originalPriority = remoteMessage.j.getString("google.original_priority");
        // Uses "google.priority" when no original priority was sent. Either value is converted by
        // remoteMessage.g.
        dataMap.put("originalPriority", remoteMessage.g(originalPriority == null
                ? remoteMessage.j.getString("google.priority") : originalPriority));

        // extras.priority()
        final String deliveredPriority = remoteMessage.j.getString("google.delivered_priority");
        int priority;
        // Order matters: a delivered priority wins, then a reduced flag of "1" forces 2, then the
        // sent priority is used.
        if (deliveredPriority == null) {
            if ("1".equals(remoteMessage.j.getString("google.priority_reduced"))) {
                priority = 2;
            } else {
                priority = remoteMessage.g(remoteMessage.j.getString("google.priority"));
            }
        } else {
            priority = remoteMessage.g(deliveredPriority);
        }
        dataMap.put("priority", priority);

        // extras.notification()
        if (remoteMessage.l == null && v_2.l(remoteMessage.j)) {
            remoteMessage.l = new x_2.a_2(new v_2(remoteMessage.j), null);
        }
        final x_2.a_2 notification = remoteMessage.l;
        if (notification != null) {
            final HashMap<String, Object> notificationMap = new HashMap<>();

            // RemoteNotification.title()
            final String title = notification.a;
            if (title != null) {
                notificationMap.put("title", title);
            }

            // RemoteNotification.titleLocalizationKey()
            final String titleLocKey = notification.b;
            if (titleLocKey != null) {
                notificationMap.put("titleLocalizationKey", titleLocKey);
            }

            // RemoteNotification.titleLocalizationArgs()
            final String[] titleLocArgs = notification.c;
            if (titleLocArgs != null) {
                notificationMap.put("titleLocalizationArgs", titleLocArgs);
            }

            // RemoteNotification.body()
            final String body = notification.d;
            if (body != null) {
                notificationMap.put("body", body);
            }

            // RemoteNotification.bodyLocalizationKey()
            final String bodyLocKey = notification.e;
            if (bodyLocKey != null) {
                notificationMap.put("bodyLocalizationKey", bodyLocKey);
            }

            // RemoteNotification.bodyLocalizationArgs()
            final String[] bodyLocArgs = notification.f;
            if (bodyLocArgs != null) {
                notificationMap.put("bodyLocalizationArgs", bodyLocArgs);
            }

            // RemoteNotification.icon()
            final String icon = notification.g;
            if (icon != null) {
                notificationMap.put("icon", icon);
            }

            // RemoteNotification.imageUrl()
            final String imageUrlString = notification.h;
            // The image URL string is parsed into a Uri and turned back into a string before it is
            // stored.
            final Uri imageUrl = imageUrlString != null ? Uri.parse(imageUrlString) : null;
            if (imageUrl != null) {
                notificationMap.put("imageUrl", imageUrl.toString());
            }

            // RemoteNotification.sound()
            final String sound = notification.i;
            if (sound != null) {
                notificationMap.put("sound", sound);
            }

            // RemoteNotification.tag()
            final String tag = notification.j;
            if (tag != null) {
                notificationMap.put("tag", tag);
            }

            // RemoteNotification.color()
            final String color = notification.k;
            if (color != null) {
                notificationMap.put("color", color);
            }

            // RemoteNotification.clickaction()
            final String clickAction = notification.l;
            if (clickAction != null) {
                notificationMap.put("clickAction", clickAction);
            }

            // RemoteNotification.channelId()
            final String channelId = notification.m;
            if (channelId != null) {
                notificationMap.put("channelId", channelId);
            }

            // RemoteNotification.link()
            final Uri link = notification.n;
            if (link != null) {
                notificationMap.put("link", link.toString());
            }

            // RemoteNotification.ticker()
            final String ticker = notification.o;
            if (ticker != null) {
                notificationMap.put("ticker", ticker);
            }

            // RemoteNotification.sticky()
            notificationMap.put("sticky", notification.u);

            // RemoteNotification.localOnly()
            notificationMap.put("localOnly", notification.v);

            // RemoteNotification.defaultSound()
            notificationMap.put("defaultSound", notification.w);

            // RemoteNotification.defaultVibrateSettings()
            notificationMap.put("defaultVibrateSettings",
                    notification.x);

            // RemoteNotification.defaultLightSettings()
            notificationMap.put("defaultLightSettings",
                    notification.y);

            // RemoteNotification.notificationPriority()
            final Integer notificationPriority = notification.p;
            // The five flags above are always stored; the boxed fields and arrays from here on are
            // added only when non-null.
            if (notificationPriority != null) {
                notificationMap.put("notificationPriority", notificationPriority);
            }

            // RemoteNotification.visibility()
            final Integer visibility = notification.q;
            if (visibility != null) {
                notificationMap.put("visibility", visibility);
            }

            // RemoteNotification.notificationCount()
            final Integer notificationCount = notification.r;
            if (notificationCount != null) {
                notificationMap.put("notificationCount", notificationCount);
            }

            // RemoteNotification.eventTime()
            final Long eventTime = notification.t;
            if (eventTime != null) {
                notificationMap.put("eventTime", eventTime);
            }

            // RemoteNotification.lightSettings()
            final int[] lightSettings = notification.s;
            if (lightSettings != null) {
                notificationMap.put("lightSettings", lightSettings);
            }

            // RemoteNotification.vibrateTimings()
            final long[] vibrateTimings = notification.z;
            if (vibrateTimings != null) {
                notificationMap.put("vibrateTimings", vibrateTimings);
            }

            dataMap.put("notification", notificationMap);
        }

        // Put into NoSQL database (synchronized)
        final String referenceKey = UUID.randomUUID().toString().replace("-", "").toLowerCase();
        // Shares the lock with onDestroy. Once the database is closed nothing is stored, yet the
        // listeners below still receive the key.
        synchronized (plugin.lock) {
            if (plugin.database != null) {
                final String json = JSONUtilities.toJsonString(dataMap);
                plugin.database.put(referenceKey, json);
            }
        }

        // Call onMessageReceived event handlers.
        synchronized (plugin.messageListeners) {
            for (FirebaseMessagingPlugin.OnMessageReceivedListener listener :
                    plugin.messageListeners) {
                listener.onMessageReceived(plugin, referenceKey, dataMap);
            }
        }
    }
}
