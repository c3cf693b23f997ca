package com.core.cbx.task;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

/**
 * Shared steps of the backend programs.
 */
public final class TaskModel {
    private static final String BACKEND_LOGIN_ID = "backend";

    private TaskModel() {
    }

    /**
     * Logs the backend user (domain "backend") in on this thread.
     */
    public static void backendLogin() throws DataException {
        // The login holds for the current thread only. Each backend thread must call this before
        // it reads records as the backend user.
        AuthenticationUtil.login(BACKEND_LOGIN_ID);
    }

    /**
     * Sets the status of the CommandLog record; an unknown id is ignored.
     */
    public static void updateCommandLogStatus(String commandLogId, String status) throws DataException {
        // An unknown id leaves nothing to update, so the step is skipped rather than failing the
        // job.
        DynamicEntity commandLog = DynamicEntityModel.getEntityHeaderById("CommandLog", commandLogId);
        if (commandLog != null) {
            commandLog.put("status", status);
            DynamicEntityModel.saveEntity(commandLog);
        }
    }
}
