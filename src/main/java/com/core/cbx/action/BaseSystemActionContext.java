package com.core.cbx.action;

import com.core.cbx.data.entity.DynamicEntity;

/**
 * A context of a system action, which the access rules do not check.
 */
public abstract class BaseSystemActionContext extends BaseActionContext {

    protected BaseSystemActionContext() {
        super("system", "system", 1);
    }

    protected BaseSystemActionContext(DynamicEntity doc) {
        // this() runs first so the system id and type are set before the document.
        this();
        setDoc(doc);
    }
}
