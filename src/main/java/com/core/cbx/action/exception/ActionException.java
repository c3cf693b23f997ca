/*
 * Failure of an action, carrying an error code that may be null.
 */
package com.core.cbx.action.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * Failure of an action.
 */
public class ActionException extends SystemException {
    private static final long serialVersionUID = 1L;

    public ActionException(String errorCode, String message) {
        super(errorCode, message);
    }

    public ActionException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    /**
     * Takes the cause's message, so the cause must not be null.
     */
    public ActionException(String errorCode, Throwable cause) {
        super(errorCode, cause.getMessage(), cause);
    }
}
