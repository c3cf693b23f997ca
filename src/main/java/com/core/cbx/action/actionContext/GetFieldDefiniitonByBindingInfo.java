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
     * @param bindInfon  the bind infon
     */
    public GetFieldDefiniitonByBindingInfo(final String entityName, final String bindInfon) {

        this.entityName = entityName;
        // The parameter is spelled bindInfon but is stored as bindInfo.
        this.bindInfo = bindInfon;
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
