/*
 * Callable that runs one object- or array-argument handler of a MethodSpec with its callback ID
 * and returns the handler's boolean. ApiExecutor.execute builds it with argsType 0 for a
 * JSONObject and 1 for a JSONArray.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ArgsMethodTask implements Callable<Boolean> {
    public final int argsType;
    public final String callbackId;
    public final ApiExecutor.MethodSpec methodSpec;
    public final Object args;

    public ArgsMethodTask(ApiExecutor.MethodSpec methodSpec, String callbackId, Object args, int argsType) {
        this.argsType = argsType;
        this.methodSpec = methodSpec;
        this.callbackId = callbackId;
        this.args = args;
    }

    @Override
    public final Boolean call() {
        boolean ret;
        // Only 0 selects the object handler, and every other value casts args to JSONArray, so
        // args must match argsType or the cast throws ClassCastException.
        switch(argsType) {
            case 0:
                ret = methodSpec.objectArgsMethod.invoke(callbackId, (JSONObject) args);
                break;
            default:
                ret = methodSpec.arrayArgsMethod.invoke(callbackId, (JSONArray) args);
                break;
        }
        return ret;
    }
}
