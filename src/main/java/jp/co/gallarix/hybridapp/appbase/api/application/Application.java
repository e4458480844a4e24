/*
 * Exposes two no-argument bridge methods, terminate and openApplicationSettings, each served by an
 * ApplicationMethod bound to this object and told apart by index 0 or 1.
 */
package jp.co.gallarix.hybridapp.appbase.api.application;

import android.content.Context;

import appmethods.ApplicationMethod;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Application extends ApiExecutor {
    public Application(Context context) {

        super(context);

        registerNoArgMethod("terminate", new ApplicationMethod(this, 0));

        registerNoArgMethod("openApplicationSettings", new ApplicationMethod(this, 1));
    }
}
