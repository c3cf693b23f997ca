package com.core.cbx.el.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * An expression that cannot be parsed or evaluated.
 */
public class ExpressionException extends SystemException {
    /**
     * Fixed so serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public ExpressionException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
