package com.lanribex.grip.models;

/**
 * General purpose error to abstract and handle more easily the various difference types of error.
 *
 */
public class Error {

    /**
     * Types the network listener reports. The send handlers map each type to a code, and both
     * timeouts share the IO code.
     */
    public static enum ErrorType {
        IOError,
        JSONError,
        ServerError,
        ConnectionTimeoutError,
        SocketTimeoutError,
        UnknownError
    }

    /**
     * Assigned only in the constructor and never changed afterwards, because the class has no
     * setters.
     */
    private ErrorType mErrorType;
    private String mMessage;
    private String mCode;

    /**
     * Main (and only) constructor of this class. This constructor should be the one the one used by default.
     * @param errorType Type of the error
     * @param code Code of the error to display
     * @param message Message of the error to display
     */
    public Error(ErrorType errorType, String code, String message) {
        mErrorType = errorType;
        mMessage = message;
        mCode = code;
    }

    /**
     * Accessor to retrieve the message of this error
     * @return String value containing the message of this error
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Accessor to retrieve the code of this error
     * @return The code of this error
     */
    public String getCode() {
        return mCode;
    }

    /**
     * Accessor to retrieve the {@link com.lanribex.grip.models.Error.ErrorType} of this error
     * @return The {@link com.lanribex.grip.models.Error.ErrorType} of this error
     */
    public ErrorType getErrorType() {
        return mErrorType;
    }

    /**
     * Override of the {@link Object#toString()} method to give a custom string value of this class
     * @return The string value of this class instance
     */
    @Override
    public String toString() {
        // This string is the line written to the error log by the request handlers.
        return String.format("Error: code = %s, message = %s, type = %s", mCode, mMessage, mErrorType.toString());
    }
}
