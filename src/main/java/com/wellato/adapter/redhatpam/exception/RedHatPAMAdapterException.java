/*
 * Adapter-specific exception whose four constructors pass their arguments unchanged to the
 * matching DataAdapterException constructors. Callers can attach a cause, an HTTP status code, or
 * a cause together with both an HTTP status and an error code.
 */
package com.wellato.adapter.redhatpam.exception;

import com.wellato.adapter.exception.DataAdapterException;

public class RedHatPAMAdapterException extends DataAdapterException {

    private static final long serialVersionUID = 1L;

    public RedHatPAMAdapterException(String message) {
        super(message);
    }

    public RedHatPAMAdapterException(String message, Throwable exception) {
        super(message, exception);
    }

    public RedHatPAMAdapterException(String message, int httpStatusCode) {
        super(message, httpStatusCode);
    }

    public RedHatPAMAdapterException(String message, Throwable exception, int httpStatusCode, int errorCode) {
        super(message, exception, httpStatusCode, errorCode);
    }

}
