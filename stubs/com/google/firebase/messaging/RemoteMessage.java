// Stand-in for Firebase Messaging's message class (com.google.firebase:firebase-messaging): the
// real library needs the Google Play services app and Google's servers, which can't be had here.
// Only what the app builds and reads; see README "Stand-ins".
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A message as its extras: "google.to", "google.message_id", "from", "message_type",
 * "collapse_key", "google.ttl", ..., the data pairs under their own keys, and a notification
 * under "gcm.notification.*" keys.
 */
public class RemoteMessage {
    /** The extras the message was made of. */
    public final Bundle bundle;
    /** The data pairs, once a reader has taken them from bundle. */
    public Map<String, String> data;
    /** The notification, once a reader has made it from bundle. */
    public Notification notification;

    /**
     * Leaves data and notification null, whereas the real class's getData and getNotification
     * build them from the extras.
     */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** "high" is 1 (PRIORITY_HIGH), "normal" 2 (PRIORITY_NORMAL), anything else 0 (unknown). */
    public int priorityOf(String priority) {
        return "high".equals(priority) ? 1 : "normal".equals(priority) ? 2 : 0;
    }

    /** Whether the extras carry a notification (any "gcm.notification." key). */
    public static boolean hasNotification(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification.")) {
                return true;
            }
        }
        return false;
    }

    /** Makes an outgoing message. */
    public static class Builder {
        private final Bundle bundle = new Bundle();
        private final Map<String, String> data = new LinkedHashMap<>();

        public Builder(String to) {
            if (TextUtils.isEmpty(to)) {
                throw new IllegalArgumentException("Invalid to: " + to);
            }
            bundle.putString("google.to", to);
        }

        public Builder setMessageId(String messageId) {
            bundle.putString("google.message_id", messageId);
            return this;
        }

        public Builder setMessageType(String messageType) {
            bundle.putString("message_type", messageType);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder setCollapseKey(String collapseKey) {
            bundle.putString("collapse_key", collapseKey);
            return this;
        }

        public Builder setTtl(int ttl) {
            bundle.putString("google.ttl", String.valueOf(ttl));
            return this;
        }

        /** The data pairs first, then the fields above, which win over a data key of the same name. */
        public RemoteMessage build() {
            Bundle extras = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
            extras.putAll(bundle);
            return new RemoteMessage(extras);
        }
    }

    /**
     * A message's notification, read from "gcm.notification.<name>" extras (names as in FCM's
     * AndroidNotification: title, body, click_action, channel_id, ...). Arrays are JSON array
     * texts; flags are "1" or "true".
     */
    public static class Notification {
        public final String title;
        public final String titleLocalizationKey;
        public final String[] titleLocalizationArgs;
        public final String body;
        public final String bodyLocalizationKey;
        public final String[] bodyLocalizationArgs;
        public final String icon;
        public final String imageUrl;
        public final String sound;
        public final String tag;
        public final String color;
        public final String clickAction;
        public final String channelId;
        public final Uri link;
        public final String ticker;
        public final Integer notificationPriority;
        public final Integer visibility;
        public final Integer notificationCount;
        public final int[] lightSettings;
        public final Long eventTime;
        public final boolean sticky;
        public final boolean localOnly;
        public final boolean defaultSound;
        public final boolean defaultVibrateSettings;
        public final boolean defaultLightSettings;
        public final long[] vibrateTimings;

        public Notification(Bundle bundle) {
            Extras extras = new Extras(bundle);
            title = extras.string("title");
            titleLocalizationKey = extras.string("title_loc_key");
            titleLocalizationArgs = extras.strings("title_loc_args");
            body = extras.string("body");
            bodyLocalizationKey = extras.string("body_loc_key");
            bodyLocalizationArgs = extras.strings("body_loc_args");
            icon = extras.string("icon");
            imageUrl = extras.string("image");
            sound = extras.string("sound");
            tag = extras.string("tag");
            color = extras.string("color");
            clickAction = extras.string("click_action");
            channelId = extras.string("channel_id");
            String linkText = extras.string("link");
            link = linkText == null ? null : Uri.parse(linkText);
            ticker = extras.string("ticker");
            notificationPriority = extras.integer("notification_priority");
            visibility = extras.integer("visibility");
            notificationCount = extras.integer("notification_count");
            // Wants every element to be a number in this stub, so a color given as text such as
            // "#FF0000" makes the whole array null; the real library reads a [color, on, off]
            // array with the color as text.
            long[] lights = extras.longs("light_settings");
            lightSettings = lights == null ? null : new int[lights.length];
            for (int i = 0; lights != null && i < lights.length; ++i) {
                lightSettings[i] = (int) lights[i];
            }
            eventTime = extras.number("event_time");
            sticky = extras.flag("sticky");
            localOnly = extras.flag("local_only");
            defaultSound = extras.flag("default_sound");
            defaultVibrateSettings = extras.flag("default_vibrate_timings");
            defaultLightSettings = extras.flag("default_light_settings");
            vibrateTimings = extras.longs("vibrate_timings");
        }
    }

    /** Reads "gcm.notification.<name>" extras; a value that does not parse counts as absent. */
    private static final class Extras {
        private final Bundle bundle;

        Extras(Bundle bundle) {
            this.bundle = bundle;
        }

        String string(String name) {
            // Reads only the gcm.notification. prefix; the real library also accepts each key
            // under the shorter gcm.n. prefix.
            return bundle.getString("gcm.notification." + name);
        }

        Long number(String name) {
            try {
                return string(name) == null ? null : Long.valueOf(string(name));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Integer integer(String name) {
            Long value = number(name);
            return value == null ? null : value.intValue();
        }

        boolean flag(String name) {
            return "1".equals(string(name)) || "true".equals(string(name));
        }

        String[] strings(String name) {
            try {
                JSONArray array = string(name) == null ? null : new JSONArray(string(name));
                String[] out = array == null ? null : new String[array.length()];
                for (int i = 0; out != null && i < out.length; ++i) {
                    out[i] = array.getString(i);
                }
                return out;
            } catch (JSONException e) {
                return null;
            }
        }

        long[] longs(String name) {
            try {
                JSONArray array = string(name) == null ? null : new JSONArray(string(name));
                long[] out = array == null ? null : new long[array.length()];
                for (int i = 0; out != null && i < out.length; ++i) {
                    out[i] = array.getLong(i);
                }
                return out;
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
