/*
 * Reloads a document with its children from storage, using only its entity name and id.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

/**
 * Loads a document again, with its children, as it is stored.
 */
public class LoadDocWorkerAction implements WorkerAction {
    private final DynamicEntity doc;
    /**
     * Stays null until execute succeeds, and after a failed load.
     */
    private DynamicEntity entity;

    public LoadDocWorkerAction(DynamicEntity doc) {
        this.doc = doc;
    }

    @Override
    public void execute() throws ActionException {
        try {
            // Unsaved changes on doc are not in the result, which is the stored copy.
            entity = DynamicEntityModel.getFullEntity(doc.getEntityName(), doc.getId());
        } catch (DataException e) {
            throw new ActionException(e.getErrorCode(), "Cannot load the document " + doc.getId(), e);
        }
    }

    public DynamicEntity getEntity() {
        return entity;
    }
}
