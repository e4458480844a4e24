/*
 * Exposes getValue and setValue as object methods, each served by a PreferencesAction on this
 * executor and told apart by its second argument: 0 for getValue, 1 for setValue.
 */
package jp.co.gallarix.hybridapp.appbase.api.preferences;

import handlers.PreferencesAction;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Preferences extends ApiExecutor {

    /**
     * コンストラクタ
     */
    public Preferences(Context context){

        super(context);

        this.registerObjectMethod("getValue", new PreferencesAction(this, 0));
        this.registerObjectMethod("setValue", new PreferencesAction(this, 1));
    }
}
