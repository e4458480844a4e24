/*
 * Stores scheduled local notifications in a SQLite table named Schedule, one row per alert_id, and
 * reads them back as LocalNotificationScheduler.ScheduleInfo. OpenHelper creates the table at
 * version 1 and rejects any other version. The receiver and scheduler look rows up with
 * getSchedule, list them with getAllAlertIds and remove them with deleteSchedule. Each read method
 * closes its database handle before returning. SQLite errors are caught, so callers see null or
 * false instead of an exception.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

final class LocalNotificationDatabase {
    public final OpenHelper helper;

    public final class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context) {
            // This file name must match the one LocalNotificationScheduler.rescheduleAll looks for
            // on disk before it opens the database.
            super(context, "api_local_notification.db", null, 1);
        }

        /**
         * Only version 1 is accepted: an upgrade to 2 throws with the first message, and an
         * oldVersion above newVersion throws with the second.
         */
        public final void validateVersion(int oldVersion, int newVersion) {
            if (newVersion != 1) {
                throw new IllegalArgumentException(String.format("Illegal upgrade request. got %d, expected %d", Integer.valueOf(newVersion), Integer.valueOf(1)));
            } else if (oldVersion > newVersion) {
                throw new IllegalArgumentException(String.format("Illegal upgrade request. cannot downgrade from %d to %d.", Integer.valueOf(oldVersion), Integer.valueOf(newVersion)));
            }
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // alert_id is UNIQUE, so a lookup by id finds at most one row; interval holds a
            // RepeatInterval label and may be NULL.
            database.execSQL("CREATE TABLE IF NOT EXISTS Schedule (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id TEXT NOT NULL UNIQUE, alert_title TEXT, alert_subtitle TEXT, alert_body TEXT NOT NULL, alert_action TEXT, uri TEXT, fire_date INTEGER NOT NULL, badge INTEGER, interval TEXT, channel_id TEXT NOT NULL, created INTEGER NOT NULL, updated INTEGER NOT NULL);");
            // The table is created before the version check, and the check with 0 and 1 always
            // passes.
            validateVersion(0, 1);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // No migration steps run here; the version pair is only accepted or rejected.
            validateVersion(oldVersion, newVersion);
        }
    }

    public LocalNotificationDatabase(Context context) {
        this.helper = new OpenHelper(context);
    }

    public final LocalNotificationScheduler.ScheduleInfo getSchedule(String alertId) {
        SQLiteDatabase readableDatabase = this.helper.getReadableDatabase();
        LocalNotificationScheduler.ScheduleInfo result = null;
        try {
            // Every column is queried for the one alert_id, and the getColumnIndex calls below
            // rely on these names.
            Cursor cursor = readableDatabase.query("Schedule", new String[]{"_id", "alert_id", "alert_title", "alert_subtitle", "alert_body", "alert_action", "uri", "fire_date", "badge", "interval", "channel_id", "created", "updated"}, "alert_id = ?", new String[]{alertId}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String title = cursor.getString(cursor.getColumnIndex("alert_title"));
                    String subtitle = cursor.getString(cursor.getColumnIndex("alert_subtitle"));
                    String body = cursor.getString(cursor.getColumnIndex("alert_body"));
                    String action = cursor.getString(cursor.getColumnIndex("alert_action"));
                    String uriString = cursor.getString(cursor.getColumnIndex("uri"));
                    long fireDate = cursor.getLong(cursor.getColumnIndex("fire_date"));
                    int badge = cursor.getInt(cursor.getColumnIndex("badge"));
                    String interval = cursor.getString(cursor.getColumnIndex("interval"));
                    String channelId = cursor.getString(cursor.getColumnIndex("channel_id"));
                    long created = cursor.getLong(cursor.getColumnIndex("created"));
                    long updated = cursor.getLong(cursor.getColumnIndex("updated"));
                    // A NULL uri column stays null instead of being parsed; the interval label
                    // becomes a RepeatInterval through fromLabel, which throws on a label it does
                    // not know.
                    result = new LocalNotificationScheduler.ScheduleInfo(id, alertId, title, subtitle, body, action, uriString != null ? Uri.parse(uriString) : null, fireDate, badge, LocalNotificationScheduler.RepeatInterval.fromLabel(interval), channelId, created, updated);
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
        } finally {
            // A SQLiteException leaves result null, so a failed query looks the same as a missing
            // alert; the handle is closed either way.
            readableDatabase.close();
        }
        return result;
    }

    public final boolean deleteSchedule(String alertId) {
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        int deleted = -1;
        // The delete runs inside a transaction; if it throws, setTransactionSuccessful is skipped,
        // so endTransaction rolls back and deleted stays -1.
        writableDatabase.beginTransaction();
        try {
            deleted = writableDatabase.delete("Schedule", "alert_id = ?", new String[]{alertId});
            writableDatabase.setTransactionSuccessful();
        } catch (SQLiteException e) {
        } finally {
            writableDatabase.endTransaction();
        }
        // True only when at least one row was removed; a missing alert_id or a failure gives
        // false.
        if (deleted > 0) {
            return true;
        }
        return false;
    }

    public final String[] getAllAlertIds() {
        String[] alertIds = null;
        SQLiteDatabase readableDatabase = this.helper.getReadableDatabase();
        try {
            Cursor cursor = readableDatabase.query("Schedule", new String[]{"alert_id"}, null, null, null, null, null);
            if (cursor != null) {
                ArrayList<String> list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String alertId = cursor.getString(cursor.getColumnIndex("alert_id"));
                    list.add(alertId);
                }
                cursor.close();
                // An empty table yields null rather than an empty array, so callers such as
                // rescheduleAll test for null.
                if (!list.isEmpty()) {
                    String[] array = new String[list.size()];
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        array[i] = list.get(i);
                    }
                    alertIds = array;
                }
            }
        } catch (SQLiteException e) {
        } finally {
            readableDatabase.close();
        }
        return alertIds;
    }
}
