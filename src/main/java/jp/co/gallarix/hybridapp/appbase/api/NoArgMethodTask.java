/*
 * Callable that runs a MethodSpec's no-argument handler with the callback ID and returns its
 * boolean, for ApiExecutor.execute to submit.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

public final class NoArgMethodTask implements Callable<Boolean> {
    public final String callbackId;
    public final ApiExecutor.MethodSpec methodSpec;

    public NoArgMethodTask(ApiExecutor.MethodSpec methodSpec, String callbackId) {
        this.methodSpec = methodSpec;
        this.callbackId = callbackId;
    }

    @Override
    public final Boolean call() {
        return methodSpec.noArgMethod.invoke(callbackId);
    }
}
