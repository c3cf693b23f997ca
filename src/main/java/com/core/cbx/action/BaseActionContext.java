package com.core.cbx.action;

/**
 * The input and the results of one action call. The action of context
 * com.core.cbx.action.actionContext.X is com.core.cbx.action.XAction.
 */
public abstract class BaseActionContext {
}
