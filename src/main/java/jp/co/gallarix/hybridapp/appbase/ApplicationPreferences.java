/*
 * Supplies one app-wide UUID stored in private shared preferences. The first call creates and
 * stores it, and later calls read the stored value back. A lazily loaded holder provides a shared
 * instance, but the public constructor also allows others, and every instance reads the same file
 * and key.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * アプリケーション設定情報クラス
 */
public final class ApplicationPreferences {

    /**
     * インスタンスホルダ
     */
    public static final class InstanceHolder {
        /**
         * The JVM initializes this holder class only when it is first touched, which gives lazy,
         * thread-safe creation of the shared instance.
         */
        public static final ApplicationPreferences INSTANCE = new ApplicationPreferences();
    }

    /**
     * コンストラクタ
     */
    public ApplicationPreferences() {
    }

    /**
     * ApplicationPreferences オブジェクトを取得します。
     *
     * @return ApplicationPreferences オブジェクト
     */
    public static ApplicationPreferences getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * アプリケーション共通のUUIDを取得します。
     *
     * @param context コンテキストクラス
     * @return アプリケーション共通のUUID
     */
    @NonNull
    public String getUuid(@NonNull Context context) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences("application_preferences", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            // A random version 4 UUID in upper case: 36 characters of hex digits and hyphens.
            uuid = UUID.randomUUID().toString().toUpperCase();
            prefs = context.getSharedPreferences("application_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uuid", uuid);
            // apply() writes in the background, so the value is returned before it necessarily
            // reaches disk.
            editor.apply();
        }
        return uuid;
    }
}
