package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * Loads the current user's favorites of a type (e.g. "favosearch"), of one navigation module or,
 * with a blank module id, of all.
 */
public class LoadFavorites extends BaseSystemActionContext {
    private final String type;
    private final String naviModuleId;

    /**
     * A blank naviModuleId asks for the favorites of all modules. The type is kept as given.
     */
    public LoadFavorites(String type, String naviModuleId) {
        this.type = type;
        this.naviModuleId = naviModuleId;
    }

    public String getType() {
        return type;
    }

    public String getNaviModuleId() {
        return naviModuleId;
    }
}
