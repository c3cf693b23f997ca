package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.externalAccess.ExternalAccessDomain;

import org.apache.commons.lang.StringUtils;

/**
 * Approves ("approve") or rejects ("reject") a pending ExternalAccessRequest; an approval may
 * name the spoke domain to use. The results are "result" ("processed" or "invalid") and
 * "docEntity" (the request); an approval also sets the external access domain.
 */
public class ProcessExternalAccessRequest extends BaseActionContext {
    private final DynamicEntity accessRequest;
    private final String actionType;
    private final DynamicEntity externalDomain;
    /**
     * Not final because the action sets it on approval. It stays null unless an approval sets it.
     */
    private ExternalAccessDomain externalAccessDomain;

    /**
     * externalDomain is optional and is only read for an approval. accessRequest must not be null,
     * because the super call reads it.
     */
    public ProcessExternalAccessRequest(DynamicEntity accessRequest, String actionType, DynamicEntity externalDomain) {
        super(StringUtils.uncapitalize(accessRequest.getEntityName()), "form", accessRequest.getEntityVersion());
        // The request is both the validated doc and accessRequest, and they are the same object.
        setDoc(accessRequest);
        this.accessRequest = accessRequest;
        this.actionType = actionType;
        this.externalDomain = externalDomain;
    }

    public DynamicEntity getAccessRequest() {
        return accessRequest;
    }

    public String getActionType() {
        return actionType;
    }

    public DynamicEntity getExternalDomain() {
        return externalDomain;
    }

    public ExternalAccessDomain getExternalAccessDomain() {
        return externalAccessDomain;
    }

    public void setExternalAccessDomain(ExternalAccessDomain externalAccessDomain) {
        this.externalAccessDomain = externalAccessDomain;
    }
}
