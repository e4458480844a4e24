package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Provides the utility methods for incorporating Firebase Messaging SDK.
 */
public class FirebaseMessagingPlugin implements IPluginBase {
    public interface OnNewTokenListener {
        /**
         * Called when a new token is generated.
         * @param sender The sender of the event.
         * @param newToken The newly generated token.
         */
        void onNewToken(@NonNull FirebaseMessagingPlugin sender, @NonNull String newToken);
    }

    public interface OnMessageReceivedListener {
        /**
         * Called when a message from Firebase Cloud Messaging is received.
         * @param sender The sender of the event.
         * @param messageId The message ID to fetch the message from the database.
         * @param message Acquired message data.
         */
        void onMessageReceived(@NonNull FirebaseMessagingPlugin sender, @NonNull String messageId,
                @NonNull Map<String, Object> message);
    }

    public interface OnDeletedMessagesListener {
        /**
         * Called when some pending messages have been deleted.
         * @param sender The sender of the event.
         */
        void onDeletedMessages(@NonNull FirebaseMessagingPlugin sender);
    }

    /**
     * Guarded by lock. It is null before onCreate and after onDestroy, and MessagingReceiver
     * checks it under the same lock.
     */
    public LevelDB database;

    /**
     * Synchronized lists: callers must hold a list's monitor while iterating it, as the messaging
     * classes do.
     */
    public final List<OnNewTokenListener> newTokenListeners =
            Collections.synchronizedList(new ArrayList<>());
    public final List<OnMessageReceivedListener> messageListeners =
            Collections.synchronizedList(new ArrayList<>());
    public final List<OnDeletedMessagesListener> deletedMessagesListeners =
            Collections.synchronizedList(new ArrayList<>());
    /**
     * Serializes opening, closing and writing the database.
     */
    public final Object lock = new Object();

    @Override
    public void onCreate(@NonNull BaseApplication application) {
        // Setting up database
        LevelDB.OptionsBuilder optionsBuilder = new LevelDB.OptionsBuilder();
        optionsBuilder.createIfMissing = true;
        final LevelDB.Options options = optionsBuilder.build();

        // Lives under the no-backup directory, so the database is left out of automatic backup.
        final File noBackupFilesDir = application.getNoBackupFilesDir();
        final File dir = new File(noBackupFilesDir, "databases/plugin_firebase_messaging/leveldb");
        // The result of mkdirs is ignored; createIfMissing lets LevelDB create its files inside
        // the directory.
        if (!dir.exists()) {
            // noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }

        synchronized (lock) {
            final String dbPath = dir.getPath();
            database = new LevelDB(dbPath, options);
        }
    }

    @Override
    public void onDestroy(@NonNull BaseApplication application) {
        // The field is cleared after closing, so later writes are skipped instead of reaching a
        // closed handle.
        synchronized (lock) {
            if (database != null) {
                database.close();
                database = null;
            }
        }
    }

    /** This interface provides a way to handle completion of Task in Android way. */
    public interface OnCompleteListener {
        void onComplete(@Nullable Exception exception);
    }

    /** This interface provides a way to get token generated for FCM communication. */
    public interface OnGetTokenListener {
        void onGetToken(@Nullable String token, @Nullable Exception exception);
    }
}
