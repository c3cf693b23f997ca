package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * The type Get entity definition.
 */
public class GetEntityDefinition extends BaseSystemActionContext {
    private final String entityName;

    /**
     * Null when built with the one-argument constructor, so readers must not unbox it.
     */
    private final Integer version;

    /**
     * Instantiates a new Get entity definition.
     *
     * @param entityName the entity name
     */
    public GetEntityDefinition(final String entityName) {

        // No version given, so the field is left null rather than defaulting to a number.
        this.entityName = entityName;
        this.version = null;
    }

    /**
     * Instantiates a new Get entity definition.
     *
     * @param entityName the entity name
     * @param version    the version
     */
    public GetEntityDefinition(final String entityName, final Integer version) {

        this.entityName = entityName;
        this.version = version;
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
     * Gets version.
     *
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }
}
