/*
 * Saves the given document with its children, as an ActionException on failure.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

/**
 * Saves a document with its children; a DataException keeps its message code.
 */
public class SaveDocWorkerAction implements WorkerAction {
    private final DynamicEntity entity;

    public SaveDocWorkerAction(DynamicEntity entity) {
        this.entity = entity;
    }

    @Override
    public void execute() throws ActionException {
        try {
            DynamicEntityModel.saveEntity(entity);
        } catch (DataException e) {
            // The data error code is kept, and the message names the document id.
            throw new ActionException(e.getErrorCode(), "Cannot save the document " + entity.getId(), e);
        }
    }

    /**
     * Returns the same object that was passed in, as saved.
     */
    public DynamicEntity getEntity() {
        return entity;
    }
}
