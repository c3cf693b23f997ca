/*
 * Converts failures met in an action into ActionExceptions through one shared handler.
 */
package com.core.cbx.action.exception;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

/**
 * Turns the failures met in an action into action failures, keeping their message codes.
 */
public final class ActionExceptionHandler {
    private static final CNTLogger LOGGER = LogFactory.getLogger(ActionExceptionHandler.class);
    private static final ActionExceptionHandler INSTANCE = new ActionExceptionHandler();

    private ActionExceptionHandler() {
    }

    public static ActionExceptionHandler getInstance() {
        return INSTANCE;
    }

    public ActionException handle(Exception e, BaseActionContext actionContext) {
        // An ActionException is returned as it is and is not logged again.
        if (e instanceof ActionException) {
            return (ActionException) e;
        }
        // Only a SystemException supplies a code; any other failure gets a null code.
        String errorCode = e instanceof SystemException ? ((SystemException) e).getErrorCode() : null;
        // Example: a failed Logout context gives the message "Logout failed".
        String message = actionContext.getClass().getSimpleName() + " failed";
        LOGGER.error(errorCode, message, e);
        return new ActionException(errorCode, message, e);
    }
}
