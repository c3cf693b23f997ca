package com.core.cbx.approval.exception;

/**
 * No stage of the approval is open for the decision.
 */
public class NotApprovalStageException extends ApprovalException {
    private static final long serialVersionUID = 1L;

    /**
     * Takes no cause, so the code and message carry the whole failure.
     */
    public NotApprovalStageException(String errorCode, String message) {
        super(errorCode, message);
    }
}
