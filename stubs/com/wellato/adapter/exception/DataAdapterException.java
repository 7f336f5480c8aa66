/*
 * Stand-in for the API of the integration platform that loads this adapter: the error an adapter
 * reports, with its message, cause, HTTP status and error code.
 */
package com.wellato.adapter.exception;

public class DataAdapterException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int httpStatusCode;
    private final int errorCode;

    public DataAdapterException(String message) {
        this(message, null, 0, 0);
    }

    public DataAdapterException(String message, Throwable cause) {
        this(message, cause, 0, 0);
    }

    public DataAdapterException(String message, int httpStatusCode) {
        this(message, null, httpStatusCode, 0);
    }

    public DataAdapterException(String message, Throwable cause, int httpStatusCode, int errorCode) {
        super(message, cause);
        this.httpStatusCode = httpStatusCode;
        this.errorCode = errorCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
