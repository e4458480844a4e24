/*
 * On API 26 and up, keeps the system's notification channels and groups in line with the contents'
 * config, and creates channels on demand before building notifications. Both public methods get
 * the config through loadedConfig, which loads it into the shared ContentsManager if nothing has
 * loaded it yet. syncChannels rewrites or deletes existing channels, then groups, by whether their
 * IDs appear in the config rules. createNotification builds a channel, and its group first, from
 * the config. Group descriptions pass through applyGroupDescription, which is empty here and
 * overridden by BaseNotification28.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

import androidx.core.app.NotificationCompat;

/** This class provides the notification interface for Android 8.x systems. */
@TargetApi(Build.VERSION_CODES.O)
class BaseNotification26 extends BaseNotification {
    public BaseNotification26() {
    }

    /** {@inheritDoc} */
    @Override
    public void syncChannels(@NonNull Context context) {
        final NotificationManager manager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no NotificationManager there is nothing to sync, so the config is never loaded on
        // this path.
        if (manager == null) {
            return;
        }

        final ContentsConfig config = loadedConfig(context);

        // Apply configuration to notification channels.
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            final String id = channel.getId();
            // A channel whose ID is a key of notificationChannelRules gets its configured name and
            // description and is registered again. Any other channel the app created earlier is
            // deleted. For example, rules for only "news" delete an existing "promo" channel.
            if (config.notificationChannelRules.containsKey(id)) {
                channel.setName(config.getNotificationChannelName(id));
                channel.setDescription(config.getNotificationChannelDescription(id));
                // Registering a channel with an existing ID updates its name and description on
                // Android while keeping settings the user changed, such as importance.
                manager.createNotificationChannel(channel);
            } else {
                manager.deleteNotificationChannel(id);
            }
        }

        // Apply configuration to notification channel groups.
        for (NotificationChannelGroup group : manager.getNotificationChannelGroups()) {
            final String id = group.getId();
            // Groups follow the same rule as channels. A group missing from
            // notificationChannelGroupRules has its channels deleted one by one before the group
            // itself is deleted.
            if (config.notificationChannelGroupRules.containsKey(id)) {
                applyGroupDescription(group, config.getNotificationChannelGroupDescription(id));
                manager.createNotificationChannelGroup(group);
            } else {
                // Delete the group and its associated channels.
                for (NotificationChannel channel : group.getChannels()) {
                    manager.deleteNotificationChannel(channel.getId());
                }
                manager.deleteNotificationChannelGroup(id);
            }
        }
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public NotificationCompat.Builder createNotification(@NonNull Context context,
            @Nullable String channelId) {
        final NotificationManager manager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return null;
        }
        // A null channel ID falls back to "miscellaneous", as the older implementation does; no
        // channel is created for it.
        if (channelId == null) {
            return new NotificationCompat.Builder(context, NotificationChannel.DEFAULT_CHANNEL_ID);
        }

        final ContentsConfig config = loadedConfig(context);
        final String name = config.getNotificationChannelName(channelId);
        final String description = config.getNotificationChannelDescription(channelId);
        final NotificationChannel channel;
        // Each configured importance maps to the NotificationManager constant of the same name.
        // Any value not listed falls to IMPORTANCE_UNSPECIFIED.
        switch (config.getNotificationChannelImportance(channelId)) {
        case NONE:
            channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_NONE);
            break;
        case MIN:
            channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_MIN);
            break;
        case LOW:
            channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            break;
        case DEFAULT:
            channel = new NotificationChannel(channelId, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            break;
        case HIGH:
            channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            break;
        case MAX:
            channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_MAX);
            break;
        default:
            channel = new NotificationChannel(channelId, name,
                    NotificationManager.IMPORTANCE_UNSPECIFIED);
            break;
        }
        // The description is set only when the config supplies one, so the platform default stays
        // otherwise.
        if (description != null) {
            channel.setDescription(description);
        }

        // The group of the channel must be created in advance (if it has).
        final String groupId = config.getNotificationChannelGroupId(channelId);
        if (groupId != null) {
            final String groupName = config.getNotificationChannelGroupName(groupId);
            final NotificationChannelGroup group = new NotificationChannelGroup(groupId, groupName);

            final String groupDescription = config.getNotificationChannelGroupDescription(groupId);
            if (groupDescription != null) {
                applyGroupDescription(group, groupDescription);
            }

            // The group is registered before the channel that refers to it by setGroup, and it is
            // refreshed with the configured name on every call.
            manager.createNotificationChannelGroup(group);
            channel.setGroup(groupId);
        }

        // Repeated calls for the same ID re-register the channel. Android then keeps the
        // importance already stored, so the configured importance takes effect only when the
        // channel is first created.
        manager.createNotificationChannel(channel);
        return new NotificationCompat.Builder(context, channel.getId());
    }

    /** The contents' config, read first when no UI has loaded it (e.g. an alarm started the app). */
    static ContentsConfig loadedConfig(@NonNull Context context) {
        // The config is loaded only when cm.config is still null. Callers dereference the returned
        // value directly.
        final ContentsManager cm = ContentsManager.getInstance();
        if (cm.config == null) {
            cm.loadConfig(context);
        }
        return cm.config;
    }

    /** Applies the form of description to a notification channel group. */
    public void applyGroupDescription(@NonNull NotificationChannelGroup group,
            @NonNull String description) {
    }
}
