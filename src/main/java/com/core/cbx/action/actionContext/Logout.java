package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * Ends the session and the login of the current user.
 */
public class Logout extends BaseSystemActionContext {
}
