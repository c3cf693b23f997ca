package com.core.cbx.el;

import com.core.cbx.data.entity.DynamicEntity;

/**
 * What an expression sees: the record it is evaluated on, whose fields it reads as ['fieldId'],
 * and the user, as #user.
 */
public class ExpressionContext {
    private final DynamicEntity root;
    /**
     * Null unless set; #user is then null in expressions.
     */
    private Object user;

    public ExpressionContext(DynamicEntity root) {
        this.root = root;
    }

    public DynamicEntity getRoot() {
        return root;
    }

    public Object getUser() {
        return user;
    }

    public void setUser(Object user) {
        this.user = user;
    }
}
