/*
 * Holds a UI action id and its execution time, both fixed at construction, for saving a UI
 * tracking record.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * 保存UI动作日志的ActionContext
 */

public class SaveUITracking extends BaseSystemActionContext {
    private final String uiActionId;
    /**
     * A primitive long, so it cannot be null; its unit is whatever the caller passes.
     */
    private final long uiExecuteTime;

    public SaveUITracking(String actionId, long executeTime) {
        this.uiActionId = actionId;
        this.uiExecuteTime = executeTime;
    }

    public String getUiActionId() {
        return uiActionId;
    }

    public long getUiExecuteTime() {
        return uiExecuteTime;
    }
}
