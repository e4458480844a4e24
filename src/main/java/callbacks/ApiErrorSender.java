package callbacks;

import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Answers a call with an error.
 */
public final class ApiErrorSender {
    private ApiErrorSender() {
    }

    public static void send(int code, String message, ApiExecutor executor, String callbackId) {
        executor.fail(callbackId, new ApiError(code, message));
    }
}
