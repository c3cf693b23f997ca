/*
 * Passes an error code and message, and optionally the underlying cause, to SystemException.
 * NaviUtil throws it with code 012003 for an unknown user.
 */
package com.core.cbx.security.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * The access rules cannot be found or read.
 */
public class AuthorizationException extends SystemException {
    private static final long serialVersionUID = 1L;

    public AuthorizationException(String errorCode, String message) {
        super(errorCode, message);
    }

    public AuthorizationException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
