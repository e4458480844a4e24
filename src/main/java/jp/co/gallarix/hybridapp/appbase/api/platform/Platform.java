/*
 * API class with no methods; its constructor only passes the context on to ApiExecutor.
 */
package jp.co.gallarix.hybridapp.appbase.api.platform;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The API class "platform". It registers no methods: the platform facts reach the page as the
 * argument of its start function (ApiBridge.startSession).
 */
public class Platform extends ApiExecutor {
    public Platform(final Context context) {
        super(context);
    }
}
