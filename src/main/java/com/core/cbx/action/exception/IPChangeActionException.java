package com.core.cbx.action.exception;

/**
 * The request comes from another address than the one the session logged on from.
 */
public class IPChangeActionException extends ActionException {
    private static final long serialVersionUID = 1L;

    public IPChangeActionException(String message) {
        // The error code is null. The exception type marks the address change.
        super(null, message);
    }
}
