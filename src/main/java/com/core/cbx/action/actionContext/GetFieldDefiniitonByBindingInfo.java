package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * The type Get field definiiton by binding info.
 */
public class GetFieldDefiniitonByBindingInfo extends BaseSystemActionContext {

    /**
     * Entity name plus binding info; both are kept as given and neither is checked for null or
     * empty.
     */
    private final String entityName;
    private final String bindInfo;

    /**
     * Instantiates a new Get field definiiton by binding info.
     *
     * @param entityName the entity name
     * @param bindInfo   the bind info
     */
    public GetFieldDefiniitonByBindingInfo(final String entityName, final String bindInfo) {

        this.entityName = entityName;
        this.bindInfo = bindInfo;
    }

    /**
     * Gets entity name.
     *
     * @return the entity name
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * Gets bind info.
     *
     * @return the bind info
     */
    public String getBindInfo() {
        return bindInfo;
    }

}
