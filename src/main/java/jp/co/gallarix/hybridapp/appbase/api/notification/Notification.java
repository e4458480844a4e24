package jp.co.gallarix.hybridapp.appbase.api.notification;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import capture.CallbackDispatcher;

public final class Notification extends ApiExecutor {

    /**
     * コンストラクタ
     */
    public Notification(Context context){

        super(context);

        // Exposes showNotificationSettings as a method taking no arguments, handled by a
        // CallbackDispatcher bound to this executor.
        this.registerNoArgMethod("showNotificationSettings", new CallbackDispatcher(this));
    }
}
