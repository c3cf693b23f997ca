package com.core.cbx.approval.exception;

/**
 * The user who decides is not the assignee of the approver.
 */
public class NotApproverException extends ApprovalException {
    private static final long serialVersionUID = 1L;

    /**
     * Takes no cause, so the code and message carry the whole failure.
     */
    public NotApproverException(String errorCode, String message) {
        super(errorCode, message);
    }
}
