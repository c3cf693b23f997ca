package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;

/**
 * The type Receive instant notification.
 */
public class ReceiveInstantNotification extends BaseActionContext {

    /**
     * Instantiates a new Receive instant notification.
     */
    public ReceiveInstantNotification() {
        // Has no fields and carries only the fixed "system" identity with level 1.
        super("system", "system", 1);
    }
}
