package com.core.cbx.action;

import com.core.cbx.action.exception.ActionException;

/**
 * An action, run by ActionDispatcher with its context. Actions hold no state of a call, so one
 * instance serves all calls.
 */
public interface Action<T extends BaseActionContext> {

    /**
     * The one instance runs calls from many threads at once, so keep every value of a call in the
     * context.
     */
    void execute(T actionContext) throws ActionException;
}
