package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * The type Get main entity name in module.
 */
public class GetMainEntityNameInModule extends BaseSystemActionContext {

    /**
     * Module whose main entity name is requested; stored as given without a null check.
     */
    private final String module;

    /**
     * Instantiates a new Get main entity name in module.
     *
     * @param module the module
     */
    public GetMainEntityNameInModule(final String module) {

        this.module = module;
    }

    /**
     * Gets module.
     *
     * @return the module
     */
    public String getModule() {
        return module;
    }

}
