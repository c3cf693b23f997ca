/*
 * Carries an error code, with an optional message and cause, up to SystemException; each
 * constructor only forwards its arguments to the matching super constructor.
 */
package com.core.cbx.data.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * Failure in reading, writing or preparing data.
 */
public class DataException extends SystemException {
    private static final long serialVersionUID = 1L;

    public DataException(String errorCode) {
        super(errorCode);
    }

    public DataException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    /**
     * Criterion uses this form for its "000002" and "000003" errors, where there is text but no
     * cause.
     */
    public DataException(String errorCode, String message) {
        super(errorCode, message);
    }

    public DataException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
