/*
 * Wraps the cause of a validation that could not run, together with an error code and message, in
 * a SystemException.
 */
package com.core.cbx.validation;

import com.core.cbx.common.exception.SystemException;

/**
 * Validation could not run.
 */
public class ValidationException extends SystemException {
    private static final long serialVersionUID = 1L;

    public ValidationException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
