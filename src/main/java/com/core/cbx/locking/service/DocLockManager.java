package com.core.cbx.locking.service;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import org.apache.commons.lang.StringUtils;

/**
 * The locks of documents: a DocLock record names the document and the user who holds it.
 */
public final class DocLockManager {

    private DocLockManager() {
    }

    /**
     * The lock of the document, or null.
     */
    public static DynamicEntity getDocLock(String docId) throws DataException {
        // At most one lock per document is expected; null when the document is not locked.
        return DynamicEntityModel.findUniqueEntityBy("DocLock", "docId", docId, false);
    }

    public static boolean isLockedByOtherUser(DynamicEntity docLock, String userId) {
        // No lock is never locked by another user; a lock whose userId equals the given one is not
        // either, null equal to null.
        return docLock != null && !StringUtils.equals(docLock.getString("userId"), userId);
    }
}
