/*
 * Turns a Firebase Cloud Messaging broadcast into a map of message fields, stores that map as JSON
 * in the messaging plugin's database under a random key, and passes the key and map to each
 * registered message listener. The intent extras are wrapped in a RemoteMessage, and each field is
 * read from its bundle by a reserved key, following the accessor named in the comment above it.
 * Absent strings are left out, while sentTime, ttl and both priorities always get an entry. The
 * database write shares the plugin's lock with its onCreate and onDestroy.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

/**
 * Receives messages sent by Firebase Cloud Messaging service.
 */
public class MessagingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final RemoteMessage remoteMessage = new RemoteMessage(intent.getExtras());
        // Fetching the plugin may create it on demand, and its onCreate opens the database this
        // method writes to.
        @Nullable final IPluginBase basePlugin = PluginManager.getInstance()
                .getPlugin("firebase_messaging");
        @Nullable final FirebaseMessagingPlugin plugin = (basePlugin instanceof
                FirebaseMessagingPlugin) ? (FirebaseMessagingPlugin)basePlugin : null;
        // An unregistered name or a plugin of another type drops the broadcast before anything is
        // parsed.
        if (plugin == null) {
            return;
        }

        // Its keys are the field names that both the stored JSON and the listeners see.
        final HashMap<String, Object> dataMap = new HashMap<>();

        // extras.senderId()
        final String senderId = remoteMessage.bundle.getString("google.c.sender.id");
        if (senderId != null) {
            dataMap.put("senderId", senderId);
        }

        // extras.from()
        final String from = remoteMessage.bundle.getString("from");
        if (from != null) {
            dataMap.put("from", from);
        }

        // extras.to()
        final String to = remoteMessage.bundle.getString("google.to");
        if (to != null) {
            dataMap.put("to", to);
        }

        // extras.data()
        if (remoteMessage.data == null) {
            // The data map is rebuilt only when the message has none. It keeps string extras whose
            // keys are not reserved and caches the result on remoteMessage.data. For example,
            // extras {"from":"x","google.ttl":"60","score":"5"} give data {"score":"5"}.
            final Bundle extras = remoteMessage.bundle;
            final ArrayMap<String, String> data = new ArrayMap<>();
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
            remoteMessage.data = data;
        }
        // "data" is always put, even as an empty map when every extra was reserved or not a
        // string.
        dataMap.put("data", remoteMessage.data);

        // extras.collapseKey()
        final String collapseKey = remoteMessage.bundle.getString("collapse_key");
        if (collapseKey != null) {
            dataMap.put("collapseKey", collapseKey);
        }

        // extras.messageId()
        String messageId = remoteMessage.bundle.getString("google.message_id");
        // "google.message_id" takes precedence, and "message_id" is read only when it is absent.
        if (messageId == null) {
            messageId = remoteMessage.bundle.getString("message_id");
        }
        if (messageId != null) {
            dataMap.put("messageId", messageId);
        }

        // extras.messageType()
        final String messageType = remoteMessage.bundle.getString("message_type");
        if (messageType != null) {
            dataMap.put("messageType", messageType);
        }

        // extras.sentTime()
        final Object sentTimeValue = remoteMessage.bundle.get("google.sent_time");
        long sentTime;
        // A Long is used as is and a String is parsed. Unparsable text logs a warning, so "abc"
        // becomes 0, and any other type or a missing value also becomes 0.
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
        final Object ttlValue = remoteMessage.bundle.get("google.ttl");
        int ttl;
        // The same rule as sentTime applies but with Integer: "3600" gives 3600, while "1h" or a
        // missing value gives 0.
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
        final String originalPriority = remoteMessage.bundle.getString("google.original_priority");
        // Uses "google.priority" when no original priority was sent. Either value is converted by
        // remoteMessage.priorityOf.
        dataMap.put("originalPriority", remoteMessage.priorityOf(originalPriority == null
                ? remoteMessage.bundle.getString("google.priority") : originalPriority));

        // extras.priority()
        final String deliveredPriority = remoteMessage.bundle.getString("google.delivered_priority");
        int priority;
        // A delivered priority wins. Without one, a "google.priority_reduced" value of exactly "1"
        // forces 2, and otherwise "google.priority" is converted by priorityOf.
        if (deliveredPriority == null) {
            if ("1".equals(remoteMessage.bundle.getString("google.priority_reduced"))) {
                priority = 2;
            } else {
                priority = remoteMessage.priorityOf(remoteMessage.bundle.getString("google.priority"));
            }
        } else {
            priority = remoteMessage.priorityOf(deliveredPriority);
        }
        dataMap.put("priority", priority);

        // extras.notification()
        if (remoteMessage.notification == null && RemoteMessage.hasNotification(remoteMessage.bundle)) {
            // The notification is built from the bundle only when RemoteMessage.hasNotification
            // finds one, and it is cached on the message.
            remoteMessage.notification = new RemoteMessage.Notification(remoteMessage.bundle);
        }
        final RemoteMessage.Notification notification = remoteMessage.notification;
        // The "notification" entry is added only when a notification exists. Listeners must treat
        // it as optional.
        if (notification != null) {
            final HashMap<String, Object> notificationMap = new HashMap<>();

            // RemoteNotification.title()
            final String title = notification.title;
            if (title != null) {
                notificationMap.put("title", title);
            }

            // RemoteNotification.titleLocalizationKey()
            final String titleLocKey = notification.titleLocalizationKey;
            if (titleLocKey != null) {
                notificationMap.put("titleLocalizationKey", titleLocKey);
            }

            // RemoteNotification.titleLocalizationArgs()
            final String[] titleLocArgs = notification.titleLocalizationArgs;
            if (titleLocArgs != null) {
                notificationMap.put("titleLocalizationArgs", titleLocArgs);
            }

            // RemoteNotification.body()
            final String body = notification.body;
            if (body != null) {
                notificationMap.put("body", body);
            }

            // RemoteNotification.bodyLocalizationKey()
            final String bodyLocKey = notification.bodyLocalizationKey;
            if (bodyLocKey != null) {
                notificationMap.put("bodyLocalizationKey", bodyLocKey);
            }

            // RemoteNotification.bodyLocalizationArgs()
            final String[] bodyLocArgs = notification.bodyLocalizationArgs;
            if (bodyLocArgs != null) {
                notificationMap.put("bodyLocalizationArgs", bodyLocArgs);
            }

            // RemoteNotification.icon()
            final String icon = notification.icon;
            if (icon != null) {
                notificationMap.put("icon", icon);
            }

            // RemoteNotification.imageUrl()
            final String imageUrlString = notification.imageUrl;
            // The image URL is parsed as a Uri and stored back as its string form.
            final Uri imageUrl = imageUrlString != null ? Uri.parse(imageUrlString) : null;
            if (imageUrl != null) {
                notificationMap.put("imageUrl", imageUrl.toString());
            }

            // RemoteNotification.sound()
            final String sound = notification.sound;
            if (sound != null) {
                notificationMap.put("sound", sound);
            }

            // RemoteNotification.tag()
            final String tag = notification.tag;
            if (tag != null) {
                notificationMap.put("tag", tag);
            }

            // RemoteNotification.color()
            final String color = notification.color;
            if (color != null) {
                notificationMap.put("color", color);
            }

            // RemoteNotification.clickaction()
            final String clickAction = notification.clickAction;
            if (clickAction != null) {
                notificationMap.put("clickAction", clickAction);
            }

            // RemoteNotification.channelId()
            final String channelId = notification.channelId;
            if (channelId != null) {
                notificationMap.put("channelId", channelId);
            }

            // RemoteNotification.link()
            final Uri link = notification.link;
            if (link != null) {
                notificationMap.put("link", link.toString());
            }

            // RemoteNotification.ticker()
            final String ticker = notification.ticker;
            if (ticker != null) {
                notificationMap.put("ticker", ticker);
            }

            // RemoteNotification.sticky()
            notificationMap.put("sticky", notification.sticky);

            // RemoteNotification.localOnly()
            notificationMap.put("localOnly", notification.localOnly);

            // RemoteNotification.defaultSound()
            notificationMap.put("defaultSound", notification.defaultSound);

            // RemoteNotification.defaultVibrateSettings()
            notificationMap.put("defaultVibrateSettings",
                    notification.defaultVibrateSettings);

            // RemoteNotification.defaultLightSettings()
            notificationMap.put("defaultLightSettings",
                    notification.defaultLightSettings);

            // RemoteNotification.notificationPriority()
            final Integer notificationPriority = notification.notificationPriority;
            // These boxed fields are added only when non-null, unlike the boolean settings above,
            // which are always put.
            if (notificationPriority != null) {
                notificationMap.put("notificationPriority", notificationPriority);
            }

            // RemoteNotification.visibility()
            final Integer visibility = notification.visibility;
            if (visibility != null) {
                notificationMap.put("visibility", visibility);
            }

            // RemoteNotification.notificationCount()
            final Integer notificationCount = notification.notificationCount;
            if (notificationCount != null) {
                notificationMap.put("notificationCount", notificationCount);
            }

            // RemoteNotification.eventTime()
            final Long eventTime = notification.eventTime;
            if (eventTime != null) {
                notificationMap.put("eventTime", eventTime);
            }

            // RemoteNotification.lightSettings()
            final int[] lightSettings = notification.lightSettings;
            // Arrays are put as arrays, so their JSON form depends on JSONUtilities.toJsonString.
            if (lightSettings != null) {
                notificationMap.put("lightSettings", lightSettings);
            }

            // RemoteNotification.vibrateTimings()
            final long[] vibrateTimings = notification.vibrateTimings;
            if (vibrateTimings != null) {
                notificationMap.put("vibrateTimings", vibrateTimings);
            }

            // Notification fields nest under "notification" rather than mixing with the top-level
            // keys.
            dataMap.put("notification", notificationMap);
        }

        // Put into NoSQL database (synchronized)
        final String referenceKey = UUID.randomUUID().toString().replace("-", "").toLowerCase();
        // The key is a random UUID with its hyphens removed and lowercased, giving 32 hex
        // characters. Holding plugin.lock keeps the write from overlapping onDestroy closing the
        // database. If the database is null, nothing is stored, but listeners are still called
        // with the key.
        synchronized (plugin.lock) {
            if (plugin.database != null) {
                // The JSON is built inside the lock only when there is a database to receive it.
                final String json = JSONUtilities.toJsonString(dataMap);
                plugin.database.put(referenceKey, json);
            }
        }

        // Call onMessageReceived event handlers.
        synchronized (plugin.messageListeners) {
            // A synchronized list must be iterated while holding its monitor, so listeners run
            // with it held, and concurrent add or remove waits.
            for (FirebaseMessagingPlugin.OnMessageReceivedListener listener :
                    plugin.messageListeners) {
                // Each listener gets the same key used for the database entry, so it can fetch the
                // stored JSON later.
                listener.onMessageReceived(plugin, referenceKey, dataMap);
            }
        }
    }
}
