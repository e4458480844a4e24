/*
 * Holds the functions run when the application is created or terminated. One re-arms local
 * notifications, one opens the LevelDB store kept in the static LocalStorage.database field that
 * LocalStorageMethod reads, and one closes that store. The create hook must have run before any
 * local storage call reads the field.
 */
package callbacks;

import java.io.File;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotification;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;

/**
 * The application create and terminate hooks that BaseApplication registers with API classes,
 * one constant per hook.
 */
public final class ApiLifecycleHooks {

    /**
     * Arms the stored local notification schedules again.
     */
    public static final ApiClassSpec.OnApplicationCreate LOCAL_NOTIFICATION_ON_CREATE = LocalNotification::rescheduleAll;

    /**
     * Opens the local storage database, created if missing, under the no-backup directory.
     */
    public static final ApiClassSpec.OnApplicationCreate LOCAL_STORAGE_ON_CREATE = application -> {
        LevelDB.OptionsBuilder optionsBuilder = new LevelDB.OptionsBuilder();
        optionsBuilder.createIfMissing = true;
        // The no-backup directory keeps the store out of automatic backups.
        File dir = new File(application.getNoBackupFilesDir(), "databases/api_localstorage/leveldb");
        if (!dir.exists()) {
            // noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        // createIfMissing lets the first launch create an empty store in the directory.
        LocalStorage.database = new LevelDB(dir.getPath(), optionsBuilder.build());
    };

    /**
     * Closes the local storage database and clears the field.
     */
    public static final ApiClassSpec.OnApplicationTerminate LOCAL_STORAGE_ON_TERMINATE = application -> {
        LevelDB database = LocalStorage.database;
        if (database != null) {
            // The field is cleared before close, so a later reader sees null rather than a closed
            // database.
            LocalStorage.database = null;
            database.close();
        }
    };

    private ApiLifecycleHooks() {
    }
}
