/*
 * Holds an entity name as input for looking up its module code, under the fixed system arguments
 * given to the base constructor.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

public class GetModuleCodeByEntityName extends BaseActionContext {

    public GetModuleCodeByEntityName(final String entityName) {
        super("system", "system", 1);
        this.entityName = entityName;
    }

    private final String entityName;

    @Override
    public ReferenceInfo getReferenceInfo() {

        // No reference info is supplied, so callers get null.
        return null;
    }

    /**
     * Gets entity name.
     *
     * @return the entity name
     */
    public String getEntityName() {
        return this.entityName;
    }

}
