package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

public final class NoArgMethodTask implements Callable<Boolean> {
    public final String methodName;
    public final ApiExecutor.MethodSpec methodSpec;

    public NoArgMethodTask(ApiExecutor.MethodSpec methodSpec, String methodName) {
        this.methodSpec = methodSpec;
        this.methodName = methodName;
    }

    @Override
    public final Boolean call() {
        return methodSpec.noArgMethod.invoke(methodName);
    }
}
