/*
 * Releases the current user's lock on a document by deleting its DocLock record.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.security.AuthenticationUtil;

/**
 * Removes the current user's lock of a document; a lock of another user stays.
 */
public class UnlockDocWorkerAction implements WorkerAction {
    private final DynamicEntity doc;

    public UnlockDocWorkerAction(DynamicEntity doc) {
        this.doc = doc;
    }

    @Override
    public void execute() throws ActionException {
        try {
            DynamicEntity docLock = DocLockManager.getDocLock(doc.getId());
            // The lock is deleted only when no other user holds it, so another user's lock is left
            // in place.
            if (!DocLockManager.isLockedByOtherUser(docLock, AuthenticationUtil.getUser().getId())) {
                DynamicEntityModel.deleteEntity(docLock);
            }
        } catch (DataException e) {
            // Uses the same fixed code as LockDocWorkerAction, not the data error code.
            throw new ActionException("015021", "Cannot unlock the document " + doc.getId(), e);
        }
    }
}
