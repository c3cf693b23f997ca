/*
 * Carries a command type string, stored unchanged and exposed through one getter, as input for
 * getting a non-transacted command.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * 获取非事务性命令的ActionContext
 */
public class GetNonTransactedCommand extends BaseSystemActionContext {

    private final String commandType;

    public GetNonTransactedCommand(String commandType) {
        this.commandType = commandType;
    }

    public String getCommandType() {
        return commandType;
    }

}
