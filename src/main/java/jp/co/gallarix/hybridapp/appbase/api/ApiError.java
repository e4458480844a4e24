/*
 * Value object for an API call's failure, handed to fail. The callers shown use codes 1, 1000 and
 * 1001, all with a null message.
 */
package jp.co.gallarix.hybridapp.appbase.api;

/**
 * The error an API call answers: a code and an optional message.
 */
public final class ApiError {
    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
