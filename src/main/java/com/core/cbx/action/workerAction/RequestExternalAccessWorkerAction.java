package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.SerializationManager;

/**
 * Requests external access for a master record (the external party): saves a pending
 * ExternalAccessRequest of the record's domain (the hub) and the access category, which holds the
 * record serialized.
 */
public class RequestExternalAccessWorkerAction implements WorkerAction {
    private final String accessCategory;
    private final DynamicEntity master;

    public RequestExternalAccessWorkerAction(String accessCategory, DynamicEntity master) {
        this.accessCategory = accessCategory;
        this.master = master;
    }

    @Override
    public void execute() throws ActionException {
        try {
            DynamicEntity request = DynamicEntityModel.createDynamicEntity("ExternalAccessRequest");
            // The request is kept in domain "/", while ownerDomainId holds the master's domain.
            request.setDomainId("/");
            request.put("ownerDomainId", master.getDomainId());
            request.put("accessCategory", accessCategory);
            // It starts as "pending", the state that processing the request works on.
            request.put("status", "pending");
            // The master is stored serialized as it is now. Later changes to it are not in the
            // request.
            request.put("externalPartyObject", SerializationManager.serialize(master));
            DynamicEntityModel.saveEntity(request);
        } catch (DataException e) {
            throw new ActionException(e.getErrorCode(), "Cannot request external access for " + master.getId(), e);
        }
    }
}
