/*
 * Records that the current user read a document. It finds or creates the DocReadMark record for
 * that document and user, stamps it with the current time, and saves it.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

/**
 * Marks a document read by the current user now: the user's DocReadMark record of the document.
 */
public class DocReadMarkWorkerAction implements WorkerAction {
    private final DynamicEntity doc;

    public DocReadMarkWorkerAction(DynamicEntity doc) {
        this.doc = doc;
    }

    @Override
    public void execute() throws ActionException {
        // The user is read outside the try, so a failure here is not wrapped as an
        // ActionException.
        String userId = AuthenticationUtil.getUser().getId();
        try {
            Criterion criterion = new Criterion("DocReadMark");
            criterion.addRestriction(Restriction.eq("docId", doc.getId()));
            criterion.addRestriction(Restriction.eq("userId", userId));
            DynamicEntity readMark = DynamicEntityModel.findUniqueBy(criterion, false);
            // The first read by this user creates the record; later reads update the same record.
            if (readMark == null) {
                readMark = DynamicEntityModel.createDynamicEntity("DocReadMark");
                readMark.put("docId", doc.getId());
                readMark.put("userId", userId);
            }
            // The read time is overwritten on every call, so the record holds only the latest
            // read.
            readMark.putValue("lastReadTime", DateTime.now());
            DynamicEntityModel.saveEntity(readMark);
        } catch (DataException e) {
            // The data error code is kept on the ActionException.
            throw new ActionException(e.getErrorCode(), "Cannot mark the document " + doc.getId() + " read", e);
        }
    }
}
