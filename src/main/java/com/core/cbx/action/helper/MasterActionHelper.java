/*
 * Applies an update to a master document, choosing the outbound action from its profile type and
 * editing status. Type 1 documents are broadcast: broadcastUpdate marks the entity as type 2 with
 * a prefixed reference number, sends it, then restores both fields. Confirmed type 0 documents
 * that have adopted external access get an external access request. Other documents and non-master
 * entities are only logged.
 */
package com.core.cbx.action.helper;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.RequestExternalAccessWorkerAction;
import com.core.cbx.action.workerAction.SendDocumentWorkerAction;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.externalAccess.ExternalAccessModel;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.master.MasterProfileModel;

import org.apache.commons.lang.StringUtils;

/**
 * The type Master action helper.
 */
public final class MasterActionHelper {
    private static final CNTLogger LOGGER = LogFactory.getLogger(MasterActionHelper.class);

    private MasterActionHelper() {
    }

    /**
     * Apply update.
     *
     * @param masterDoc the master doc
     * @throws ActionException the action exception
     */
    public static void applyUpdate(final DynamicEntity masterDoc) throws ActionException {

        if (MasterProfileModel.isMasterEntity(masterDoc)) {
            Long profileType = masterDoc.getLong("profileType");
            boolean isConfirmed = StringUtils.equals(masterDoc.getString("editingStatus"), "confirmed");
            // profileType is unboxed through intValue, so a missing value throws
            // NullPointerException here. For example, type 1 broadcasts, type 0 with editingStatus
            // "confirmed" may request access, and type 0 unconfirmed or type 2 is skipped.
            if (1L == profileType.intValue()) {
                LOGGER.debug("Start to broadcast updates for the master document.");
                broadcastUpdate(masterDoc);
            } else if (0L == profileType.intValue() && isConfirmed) {
                LOGGER.debug("Start to request external access for the master document.");
                // When external access is not adopted, a confirmed type 0 document gets nothing
                // beyond the debug line above.
                if (ExternalAccessModel.isAdoptedExternalAccess(masterDoc)) {
                    requestExternalAccess(masterDoc);
                }
            } else {
                LOGGER.debug("Skip the update for master profile. isConfirmed=" + isConfirmed);
            }
        } else {
            LOGGER.info("The entity is not belongs to master entities. docEntityName = ["
                    + masterDoc.getEntityName() + "], docId = [" + masterDoc.getId() + "]");
        }
    }

    private static void requestExternalAccess(final DynamicEntity master) throws ActionException {
        RequestExternalAccessWorkerAction workerAction = new RequestExternalAccessWorkerAction(
                ExternalAccessModel.resolveToAccessCategory(master.getEntityName()), master);
        workerAction.execute();
    }

    /**
     * Sends the document as a system update copy, then restores its profile type and reference number.
     */
    private static void broadcastUpdate(final DynamicEntity document) throws ActionException {

        document.put("profileType", 2);
        // The original refNo is read before being overwritten so the finally block can restore it;
        // "A1" is sent as "[sys_update]_A1", and a null refNo becomes "[sys_update]_null".
        String refNo = document.getString("refNo");
        String sysUpdatesRefNo = "[sys_update]_" + refNo;
        document.put("refNo", sysUpdatesRefNo);

        try {
            new SendDocumentWorkerAction(document).execute();
        } finally {
            // Restores type 1 and the original refNo, also when the send throws, so the caller's
            // entity is left as it was before the send.
            document.put("profileType", 1);
            document.put("refNo", refNo);
        }
    }

}
