package com.core.cbx.master;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

/**
 * Master records: the records of the entities that have a master profile (the field profileType:
 * 0 a record of this domain, 1 one whose updates are sent on, 2 a sent update).
 */
public final class MasterProfileModel {

    private MasterProfileModel() {
    }

    /**
     * A record is a master record when its entity defines profileType; a definition that cannot be
     * read counts as not master.
     */
    public static boolean isMasterEntity(DynamicEntity doc) {
        try {
            return EntityDefManager.isFieldExists(doc.getEntityName(), "profileType");
        } catch (DataException e) {
            return false;
        }
    }
}
