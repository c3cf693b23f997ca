package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * Loads the entries of one navigation module of the current user.
 */
public class LoadNaviEntries extends BaseSystemActionContext {
    private final String naviModuleId;

    /**
     * This is a system context, so the access rules do not check it. Only the module id is kept.
     */
    public LoadNaviEntries(String naviModuleId) {
        this.naviModuleId = naviModuleId;
    }

    public String getNaviModuleId() {
        return naviModuleId;
    }
}
