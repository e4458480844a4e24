/*
 * Wraps a failure message together with an integer error code that callers read from the public
 * final field; both constructors pass the message through Preconditions.checkNotEmpty, so a null
 * or empty message is rejected before the code is stored.
 */
package app.exception;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

public class ErrorCodeException extends Exception {
    public final int errorCode;


    public ErrorCodeException(@NonNull String msg, int errorCode) {
        super(Preconditions.checkNotEmpty(msg, "Provided message must not be empty."));
        this.errorCode = errorCode;
    }

    public ErrorCodeException(@NonNull String msg,
                                        int errorCode,
                                        Throwable cause) {
        super(Preconditions.checkNotEmpty(msg, "Provided message must not be empty."), cause);
        this.errorCode = errorCode;
    }

}
