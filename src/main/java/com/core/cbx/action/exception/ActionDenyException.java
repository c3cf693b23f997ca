package com.core.cbx.action.exception;

/**
 * The access rules refuse the action to the user.
 */
public class ActionDenyException extends ActionException {
    private static final long serialVersionUID = 1L;

    public ActionDenyException(String message) {
        // The error code is null. Callers tell a denial apart by the exception type.
        super(null, message);
    }
}
