/*
 * Reads or writes one string in the SharedPreferences file named after the package plus
 * _preferences, opened in private mode. Both methods need key, and setValue also needs value; a
 * missing one answers error 1 and leaves the store unchanged.
 */
package handlers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The preferences API's methods, chosen by index: 0 getValue {key} answers the stored value or
 * null, 1 setValue {key, value} stores it. Values live in the app's default SharedPreferences.
 */
public final class PreferencesAction implements ApiExecutor.ObjectArgsMethod {
    public final Preferences preferences;
    public final int index;

    public PreferencesAction(Preferences preferences, int index) {
        this.preferences = preferences;
        this.index = index;
    }

    @Override
    public boolean invoke(String callbackId, JSONObject args) {
        Context context = preferences.context;
        // For example, package com.example reads the file com.example_preferences.
        SharedPreferences store = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        try {
            String key = JSONUtilities.getOptionalString(args, "key").get();
            if (index == 0) {
                // The default of null makes an absent key answer null.
                preferences.fireEvent(callbackId, store.getString(key, null));
            } else {
                // apply writes to disk in the background, so success is answered before the write
                // reaches the disk.
                store.edit().putString(key, JSONUtilities.getOptionalString(args, "value").get()).apply();
                preferences.fireEvent(callbackId);
            }
        } catch (JSONException | NoSuchElementException e) {
            // A missing key or value.
            preferences.fail(callbackId, new ApiError(1, null));
        }
        return true;
    }
}
