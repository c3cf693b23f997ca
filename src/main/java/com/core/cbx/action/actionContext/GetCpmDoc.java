/*
 * Wraps one document entity for a system action by passing it to the base constructor.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class GetCpmDoc extends BaseSystemActionContext {

    public GetCpmDoc(final DynamicEntity doc) {
        super(doc);
    }
}
