/*
 * Carries out the local-notification calls, with the final kind set in the constructor picking the
 * operation and the LocalNotification supplying the context and the fireEvent and fail replies.
 * Without arguments, it can report whether exact alarms may be scheduled, open the exact-alarm
 * settings screen, or cancel every stored alarm and delete the schedule database. With a JSON
 * object, it can validate a new notification, insert a Schedule row and only then set the alarm,
 * cancel one alarm and its row by alertId, or echo a badge number. Each branch replies through the
 * notification and then returns true.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.UUID;

import capture.IntentLauncher;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalNotificationHandler implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {

    // <editor-fold defaultstate="collapsed" desc="NoArgMethod">

    @Override
    public boolean invoke(String aCallbackId) {
        // Kinds not listed here, 2 and 3 included, reach the default and get 0 as their reply.
        switch (kind) {
            case 0:
                // The reply payload is simply the current result of canScheduleExact.
                notification.fireEvent(aCallbackId, notification.canScheduleExact());
                return true;
            case 1:
                // ask the user for the exact alarm permission (Android 12+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Intent tmpIntent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                    // The package URI points the settings screen at this app's own entry rather
                    // than at a list of apps.
                    tmpIntent.setData(Uri.parse("package:" + notification.context.getPackageName()));
                    LocalNotification.ExactAlarmSettingsCallback tmpCallback = new LocalNotification.ExactAlarmSettingsCallback(notification, aCallbackId);
                    // The launcher gets a callback holding aCallbackId, so on this path the reply
                    // comes from that callback rather than from this method. The cast below
                    // requires the context to be an Activity.
                    IntentLauncher tmpLauncher = new IntentLauncher(notification, tmpIntent, tmpCallback);
                    ((Activity) notification.context).runOnUiThread(tmpLauncher);
                } else {
                    // Before Android 12 there is no such grant to ask for, so TRUE is replied at
                    // once.
                    notification.fireEvent(aCallbackId, Boolean.TRUE);
                }
                return true;
            case 4: {
                // cancel every scheduled alarm and drop the schedule database
                Context tmpContext = notification.context;
                // "alarm" is the alarm service name. If it yields no AlarmManager, nothing is
                // cancelled or deleted, but the event at the end still fires.
                if (tmpContext.getSystemService("alarm") instanceof AlarmManager) {
                    // The ids are read before the database is deleted, because deleting first
                    // would leave no list of alarms to cancel.
                    String[] tmpAlertIds = new LocalNotificationDatabase(tmpContext).getAllAlertIds();
                    // A null array only skips the cancelling; the database file is still deleted.
                    if (tmpAlertIds != null) {
                        for (String tmpAlertId : tmpAlertIds) {
                            LocalNotificationScheduler.cancelAlarm(tmpContext, tmpAlertId);
                        }
                    }
                    File tmpDatabasePath = tmpContext.getDatabasePath("api_local_notification.db");
                    if (tmpDatabasePath != null) {
                        SQLiteDatabase.deleteDatabase(tmpDatabasePath);
                    }
                }
                // Fires with no payload whether or not anything was cancelled or deleted.
                notification.fireEvent(aCallbackId);
                return true;
            }
            default:
                notification.fireEvent(aCallbackId, 0);
                return true;
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ObjectArgsMethod">

    @Override
    public boolean invoke(String aCallbackId, JSONObject aObjectArgs) {
        // Kind 2 schedules, kind 3 cancels, and every other kind echoes the badge.
        switch (kind) {
            case 2:
                // param, checking
                long tmpNow = System.currentTimeMillis();
                String tmpAlertId = null;
                String tmpAlertTitle = null;
                String tmpAlertSubTitle = null;
                String tmpAlertBody = null;
                String tmpAlertAction = null;
                String tmpUriStr = null;
                long tmpFireDate = tmpNow;
                int tmpBadge = 0;
                String tmpRepeatInterval = null;
                String tmpChannelId = null;
                try {
                    // The default is a random UUID with its hyphens removed, 32 lowercase hex
                    // characters. It is built even when the caller supplies alertId.
                    tmpAlertId = JSONUtilities.getOptionalStringOrDefault(aObjectArgs, "alertId", UUID.randomUUID().toString().replace("-", "").toLowerCase()).get();
                    tmpAlertTitle = JSONUtilities.getOptionalStringOrDefault(aObjectArgs, "alertTitle", null).get();
                    tmpAlertSubTitle = JSONUtilities.getOptionalStringOrDefault(aObjectArgs, "alertSubTitle", null).get();
                    // Unlike the fields around it, alertBody is read with no default; so is
                    // channelId below.
                    tmpAlertBody = JSONUtilities.getOptionalString(aObjectArgs, "alertBody").get();
                    tmpAlertAction = JSONUtilities.getOptionalStringOrDefault(aObjectArgs, "alertAction", null).get();
                    tmpUriStr = JSONUtilities.getOptionalStringOrDefault(aObjectArgs, "uri", null).get();
                    // fireDate is in epoch milliseconds, the same unit as
                    // System.currentTimeMillis.
                    tmpFireDate = JSONUtilities.getOptionalLong(aObjectArgs, "fireDate", tmpNow).get();
                    tmpBadge = JSONUtilities.getOptionalIntOrDefault(aObjectArgs, "badge", 0).get();
                    tmpRepeatInterval = JSONUtilities.getOptionalStringOrDefault(aObjectArgs, "repeatInterval", null).get();
                    tmpChannelId = JSONUtilities.getOptionalString(aObjectArgs, "channelId").get();
                } catch (JSONException e) {
                    // Both catches reply with error 1 and discard whatever fields were already
                    // read.
                    notification.fail(aCallbackId, new ApiError(1, null));
                    return true;
                } catch (NoSuchElementException e) {
                    notification.fail(aCallbackId, new ApiError(1, null));
                    return true;
                }
                // Only strictly earlier dates fail. An omitted fireDate equals tmpNow and passes,
                // while tmpNow minus 1 fails with error 1.
                if (tmpFireDate < tmpNow) {
                    notification.fail(aCallbackId, new ApiError(1, null));
                    return true;
                }
                LocalNotificationScheduler.RepeatInterval tmpInterval;
                if (tmpRepeatInterval == null) {
                    tmpInterval = LocalNotificationScheduler.RepeatInterval.NONE;
                } else {
                    // The match is exact and case-sensitive, so "Day" or "year" is rejected with
                    // error 1.
                    switch (tmpRepeatInterval) {
                        case "minute":
                            tmpInterval = LocalNotificationScheduler.RepeatInterval.MINUTE;
                            break;
                        case "hour":
                            tmpInterval = LocalNotificationScheduler.RepeatInterval.HOUR;
                            break;
                        case "day":
                            tmpInterval = LocalNotificationScheduler.RepeatInterval.DAY;
                            break;
                        case "week":
                            tmpInterval = LocalNotificationScheduler.RepeatInterval.WEEK;
                            break;
                        case "month":
                            tmpInterval = LocalNotificationScheduler.RepeatInterval.MONTH;
                            break;
                        default:
                            notification.fail(aCallbackId, new ApiError(1, null));
                            return true;
                    }
                }

                // can use exact alarm
                if (notification.canScheduleExact()) {
                    Context tmpContext = notification.context;
                    // A given uri is stored in the form Uri.toString returns after parsing.
                    Uri tmpUri = tmpUriStr == null ? null : Uri.parse(tmpUriStr);
                    LocalNotificationDatabase tmpDatabase = new LocalNotificationDatabase(tmpContext);
                    long tmpCreated = System.currentTimeMillis();
                    ContentValues tmpValues = new ContentValues();
                    tmpValues.put("alert_id", tmpAlertId);
                    // Null optional fields are left out of the values, so the insert does not name
                    // those columns at all.
                    if (tmpAlertTitle != null) {
                        tmpValues.put("alert_title", tmpAlertTitle);
                    }
                    if (tmpAlertSubTitle != null) {
                        tmpValues.put("alert_subtitle", tmpAlertSubTitle);
                    }
                    tmpValues.put("alert_body", tmpAlertBody);
                    if (tmpAlertAction != null) {
                        tmpValues.put("alert_action", tmpAlertAction);
                    }
                    if (tmpUri != null) {
                        tmpValues.put("uri", tmpUri.toString());
                    }
                    tmpValues.put("fire_date", Long.valueOf(tmpFireDate));
                    tmpValues.put("badge", Integer.valueOf(tmpBadge));
                    // The label is stored even for NONE, so every row records an interval.
                    tmpValues.put("interval", tmpInterval.label);
                    tmpValues.put("channel_id", tmpChannelId);
                    // created and updated start out equal for a new row.
                    tmpValues.put("created", Long.valueOf(tmpCreated));
                    tmpValues.put("updated", Long.valueOf(tmpCreated));
                    SQLiteDatabase tmpDb = tmpDatabase.helper.getWritableDatabase();
                    tmpDb.beginTransaction();
                    long tmpRowId = -1L;
                    try {
                        // insert returns -1 on an error it does not throw. Either way the id stays
                        // non-positive and the request fails below.
                        tmpRowId = tmpDb.insert("Schedule", null, tmpValues);
                        tmpDb.setTransactionSuccessful();
                    } catch (SQLiteException e) {
                        // insert failed; the row id stays -1
                    } finally {
                        // endTransaction commits only when setTransactionSuccessful ran, so an
                        // insert that throws leaves no row behind.
                        tmpDb.endTransaction();
                    }

                    // schedule
                    if (0 < tmpRowId) {
                        LocalNotificationScheduler.scheduleAlarm(tmpContext, tmpAlertId, tmpFireDate, tmpInterval);
                    }

                    // callback
                    if (0 < tmpRowId) {
                        // The id, generated or given, is returned so the caller can cancel it
                        // later.
                        notification.fireEvent(aCallbackId, tmpAlertId);
                    } else {
                        // This failure carries no ApiError, unlike the coded failures above.
                        notification.fail(aCallbackId, null);
                    }

                // cannot use exact alarm
                } else {
                    // Input was valid but exact alarms are unavailable: error 1000, and nothing is
                    // stored.
                    notification.fail(aCallbackId, new ApiError(1000, null));
                }

                return true;
            case 3: {
                // Only the alertId is needed. A missing (or non-string) one is reported as error 1.
                String tmpCancelId;
                try {
                    tmpCancelId = JSONUtilities.getOptionalString(aObjectArgs, "alertId").get();
                } catch (JSONException | NoSuchElementException e) {
                    notification.fail(aCallbackId, new ApiError(1, null));
                    return true;
                }
                Context tmpContext = notification.context;
                // Cancelling comes before the row is deleted and is attempted even for an id with
                // no row. The reply depends only on deleteSchedule.
                LocalNotificationScheduler.cancelAlarm(tmpContext, tmpCancelId);
                if (new LocalNotificationDatabase(tmpContext).deleteSchedule(tmpCancelId)) {
                    notification.fireEvent(aCallbackId);
                    return true;
                }
                // Reached when deleteSchedule returned false.
                notification.fail(aCallbackId, new ApiError(1, null));
                return true;
            }
            default: {
                // Echoes badge back, 0 when it is absent; a badge that is no number is error 1.
                int tmpBadgeValue;
                try {
                    // Only JSONException is caught here, since the default of 0 already covers an
                    // absent badge.
                    tmpBadgeValue = JSONUtilities.getOptionalIntOrDefault(aObjectArgs, "badge", 0).get();
                } catch (JSONException e) {
                    notification.fail(aCallbackId, new ApiError(1, null));
                    return true;
                }
                notification.fireEvent(aCallbackId, tmpBadgeValue);
                return true;
            }
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="variable">

    public final int kind;
    /**
     * Supplies the context, canScheduleExact and the fireEvent and fail replies for every kind.
     */
    public final LocalNotification notification;

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="constructor">

    public LocalNotificationHandler(LocalNotification aNotification, int aKind) {
        // Both fields are final, so a handler keeps one kind for its whole lifetime.
        kind = aKind;
        notification = aNotification;
    }

    // </editor-fold>
}
