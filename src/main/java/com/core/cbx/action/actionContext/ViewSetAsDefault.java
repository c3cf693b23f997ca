/*
 * Carries a navigation module id and entry id for setting a view as default, under fixed system
 * arguments, and returns no reference info.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

public class ViewSetAsDefault extends BaseActionContext {
    private final String naviModuleId;
    private final String naviEntryId;
    /**
     * Starts false, is not set by the constructor and changes only through setIsFavoriteView.
     */
    private boolean isFavoriteView;

    public ViewSetAsDefault(String moduleId, String entryId) {
        super("system", "system", 1);

        this.naviModuleId = moduleId;
        this.naviEntryId = entryId;
    }

    public String getNaviModuleId() {
        return naviModuleId;
    }

    public String getNaviEntryId() {
        return naviEntryId;
    }

    @Override
    public ReferenceInfo getReferenceInfo() {

        return null;
    }

    public boolean getIsFavoriteView() {
        return this.isFavoriteView;
    }

    public void setIsFavoriteView(boolean isFavoriteView) {
        this.isFavoriteView = isFavoriteView;
    }

}
