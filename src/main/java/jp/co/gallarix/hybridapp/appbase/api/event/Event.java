/*
 * API class with no methods of its own; its constructor only passes the context on to ApiExecutor.
 */
package jp.co.gallarix.hybridapp.appbase.api.event;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The API class "event". It registers no methods: a page creates it to take part in a session,
 * and app events reach the page through the session's event function.
 */
public class Event extends ApiExecutor {
    public Event(final Context context) {
        super(context);
    }
}
