/*
 * Tries to lock a document for the current user. The result tells whether the lock is free or held
 * by this user.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.security.AuthenticationUtil;

/**
 * Locks a document for the current user with a DocLock record. The result is false when another
 * user holds the lock.
 */
public class LockDocWorkerAction implements WorkerAction {
    private final DynamicEntity doc;
    private boolean result;

    public LockDocWorkerAction(DynamicEntity doc) {
        this.doc = doc;
    }

    @Override
    public void execute() throws ActionException {
        String userId = AuthenticationUtil.getUser().getId();
        try {
            DynamicEntity docLock = DocLockManager.getDocLock(doc.getId());
            // The result comes from the lock as found, before any new lock is made.
            result = !DocLockManager.isLockedByOtherUser(docLock, userId);
            // A DocLock is created only when none exists; an existing lock is left unchanged.
            if (docLock == null) {
                docLock = DynamicEntityModel.createDynamicEntity("DocLock");
                docLock.put("docId", doc.getId());
                docLock.put("userId", userId);
                DynamicEntityModel.saveEntity(docLock);
            }
        } catch (DataException e) {
            // Uses a fixed code, the same one UnlockDocWorkerAction uses, so the data error code
            // is not passed on.
            throw new ActionException("015021", "Cannot lock the document " + doc.getId(), e);
        }
    }

    public boolean isResult() {
        return result;
    }
}
