package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * The type Get description ftl.
 */
public class GetDescriptionFtl extends BaseSystemActionContext {
    /**
     * Module and applied level stored as given; both are needed together to pick the description
     * template.
     */
    private final String module;
    private final String appliedLevel;

    /**
     * Instantiates a new Get description ftl.
     *
     * @param module       the module
     * @param appliedLevel the applied level
     */
    public GetDescriptionFtl(final String module, final String appliedLevel) {

        this.module = module;
        this.appliedLevel = appliedLevel;
    }

    /**
     * Gets module.
     *
     * @return the module
     */
    public String getModule() {
        return module;
    }

    /**
     * Gets applied level.
     *
     * @return the applied level
     */
    public String getAppliedLevel() {
        return appliedLevel;
    }
}
