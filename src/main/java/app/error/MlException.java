/*
 * Checked exception that pairs a message with an integer error code. Both constructors validate
 * the message and code before storing the code, and the second constructor also keeps a cause.
 */
package app.error;

import app.common.Preconditions;

public class MlException extends Exception {
    private final int errorCode;

    public MlException(String message, int errorCode) {
        super(Preconditions.checkNotNull(message, "Provided message must not be empty."));
        // The check requires a nonzero code, since its message reserves 0 for the OK case.
        Preconditions.checkArgument(errorCode != 0, "A FirebaseMLException should never be thrown for OK");
        this.errorCode = errorCode;
    }

    public MlException(String message, int errorCode, Throwable cause) {
        super(Preconditions.checkNotNull(message, "Provided message must not be empty."), cause);
        Preconditions.checkArgument(errorCode != 0, "A FirebaseMLException should never be thrown for OK");
        this.errorCode = errorCode;
    }
}
