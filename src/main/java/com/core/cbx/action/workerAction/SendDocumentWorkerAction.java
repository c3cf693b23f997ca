package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.domain.externalAccess.ExternalAccessModel;

/**
 * Sends a master document to the spoke domain of its party: a copy of it is saved there. Nothing
 * is sent for a document without a spoke domain.
 */
public class SendDocumentWorkerAction implements WorkerAction {
    private final DynamicEntity doc;

    public SendDocumentWorkerAction(DynamicEntity doc) {
        this.doc = doc;
    }

    @Override
    public void execute() throws ActionException {
        try {
            DynamicEntity domain = ExternalAccessModel.getExternalDomain(doc);
            // Without a spoke domain nothing is sent, and no error is raised.
            if (domain != null) {
                // Only the copy for the spoke domain is saved. The master doc itself is not saved
                // here.
                DynamicEntityModel.saveEntity(ExternalAccessModel.copyMasterRecordForExternalDomain(doc, domain.getId()));
            }
        } catch (DataException e) {
            throw new ActionException(e.getErrorCode(), "Cannot send the document " + doc.getId(), e);
        }
    }
}
