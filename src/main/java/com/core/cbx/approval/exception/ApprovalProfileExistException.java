package com.core.cbx.approval.exception;

/**
 * An approval profile is missing where one is needed, or exists where none may.
 */
public class ApprovalProfileExistException extends ApprovalException {
    private static final long serialVersionUID = 1L;

    /**
     * Both cases share this type, so only the code and message tell them apart.
     */
    public ApprovalProfileExistException(String errorCode, String message) {
        super(errorCode, message);
    }
}
