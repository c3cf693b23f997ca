package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * Takes the oldest instant notification of a user that is not shown yet.
 */
public class GetInstantNotification extends BaseSystemActionContext {
    private final String userId;

    /**
     * The user id is kept as given and is not checked here.
     */
    public GetInstantNotification(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
