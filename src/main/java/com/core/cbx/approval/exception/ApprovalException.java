/*
 * Checked failure of an approval step that carries a message code; both constructors pass the
 * code, message and optional cause unchanged to SystemException.
 */
package com.core.cbx.approval.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * Failure of a step of an approval.
 */
public class ApprovalException extends SystemException {
    private static final long serialVersionUID = 1L;

    public ApprovalException(String errorCode, String message) {
        super(errorCode, message);
    }

    public ApprovalException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
