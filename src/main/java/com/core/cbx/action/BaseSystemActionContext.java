package com.core.cbx.action;

/**
 * A context of a system action, which the access rules do not check.
 */
public abstract class BaseSystemActionContext extends BaseActionContext {

    protected BaseSystemActionContext() {
        super("system", "system", 1);
    }
}
