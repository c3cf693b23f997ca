package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * The type Get custom field def.
 */
public class GetCustomFieldDef extends BaseSystemActionContext {
    /**
     * Entity whose custom field definitions are requested; stored as given and never checked for
     * null.
     */
    private final String entityName;

    /**
     * Instantiates a new Get custom field def.
     *
     * @param entityName the entity name
     */
    public GetCustomFieldDef(final String entityName) {


        this.entityName = entityName;
    }

    /**
     * Gets entity name.
     *
     * @return the entity name
     */
    public String getEntityName() {
        return entityName;
    }
}
