package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * The type Get format profile.
 */

public class GetFormatProfile extends BaseSystemActionContext {
    /**
     * Entity name and binding info that together identify which format profile to fetch.
     */
    private final String entityName;

    private final String bindInfo;

    /**
     * Instantiates a new Get format profile.
     *
     * @param entityName the entity name
     * @param bindInfo   the bind info
     */
    public GetFormatProfile(final String entityName, final String bindInfo) {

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
