package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

/**
 * Makes a new document of the entity, or makes the given record a new document: a record not yet
 * saved, of the current user's domain.
 */
public class NewDocWorkerAction implements WorkerAction {
    private final String entityName;
    private DynamicEntity doc;

    public NewDocWorkerAction(String entityName) {
        this.entityName = entityName;
    }

    /**
     * The record's entity name is used. execute then marks this record new instead of creating
     * one.
     */
    public NewDocWorkerAction(DynamicEntity doc) {
        this(doc.getEntityName());
        this.doc = doc;
    }

    @Override
    public void execute() throws ActionException {
        try {
            // A record is only created when none was given.
            if (doc == null) {
                doc = DynamicEntityModel.createDynamicEntity(entityName);
            }
        } catch (DataException e) {
            throw new ActionException(e.getErrorCode(), "Cannot make a new document of " + entityName, e);
        }
        // This runs for given and created records alike, so a given record is made new and put in
        // the current user's domain.
        doc.setNewEnity();
        doc.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
    }

    public DynamicEntity getDoc() {
        return doc;
    }
}
