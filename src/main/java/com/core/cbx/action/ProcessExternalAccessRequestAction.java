/*
 * Handles one pending external access request according to the action type. Reject marks the
 * request rejected and saves it. Approve rebuilds the external party from the request, reuses or
 * creates a spoke domain, and adds that domain to the hub's domain group for the request's
 * category. It then registers the hub–spoke relationship, saves a copy of the party record under
 * the spoke domain, notifies the spoke's users, and saves the request as approved. Both paths send
 * the result notification to the hub and place the request in the context results. While
 * approving, the current user is installed as a temp user, and the tempUserSet flag tells the
 * catch block whether it must still be removed.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ProcessExternalAccessRequest;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.domain.externalAccess.ExternalAccessDomain;
import com.core.cbx.domain.externalAccess.ExternalAccessModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

import org.apache.commons.lang.StringUtils;

public class ProcessExternalAccessRequestAction extends BaseAction<ProcessExternalAccessRequest> implements Transactional {
	/**
	 * Values written to externalDomainType by setApprovedRequestFields: "new" when the spoke
	 * domain was created here, "existing" when one was reused.
	 */
	private static final String NEW_EXTERNAL_DOMAIN = "new";
	private static final String EXISTING_EXTERNAL_DOMAIN = "existing";
	
	@Override
	protected void process(ProcessExternalAccessRequest actionContext) throws ActionException {
		
		DynamicEntity externalAccessRequest = actionContext.getAccessRequest();
		String hubDomainUUID = externalAccessRequest.getString("ownerDomainId");
		String accessCategory = externalAccessRequest.getString("accessCategory");
		
		// Only a request whose status is exactly "pending" goes on; a null status or one already
		// "approved" or "rejected" yields result "invalid" with nothing saved or sent.
		if (!isRequestValid(externalAccessRequest)) {
			actionContext.setResult("result", "invalid");
			return;
		}
		
		// True only between installing the temp user and destroying it, so the catch block
		// destroys it once and never twice.
		boolean tempUserSet = false;
		try {
			// An action type other than "reject" or "approve" saves nothing but still falls
			// through to the result notification and the "processed" result.
			if (StringUtils.equals(actionContext.getActionType(), "reject")) {
				//save external access request
				saveRequest(externalAccessRequest, "rejected");
			} else if (StringUtils.equals(actionContext.getActionType(), "approve")) {
				// set internal user as current user
				CntUser user = AuthenticationUtil.getUser();
				AuthenticationUtil.setTempUser(user);
				tempUserSet = true;
				
				DynamicEntity externalParty = retrieveExternalParty(externalAccessRequest);
				
				//get external domain if exists
				DynamicEntity existingExternalDomain = retrieveExistingExternalDomain(actionContext.getExternalDomain(), accessCategory, externalParty);
				
				// The domain wrapper is built from the existing domain when one was found,
				// otherwise a new domain is set up for the category and party.
				ExternalAccessDomain externalAccessDomain = setupExternalAccessDomain(accessCategory, externalParty, existingExternalDomain);
				DynamicEntity spokeDomain = externalAccessDomain.getDomain();				
				
				//get hub domain group
				DynamicEntity hubDomainGroup = getHubDomainGroup(accessCategory, hubDomainUUID);
				
				//attach spoke domain to hub domain group
				ExternalAccessModel.addDomainToGroup(spokeDomain, hubDomainGroup);
				
				// register the hub and spoke domain relationship
				ExternalAccessModel.registerPartyDomainRelationship(hubDomainUUID, spokeDomain.getId(), externalParty);
					
				// The party record is copied for the spoke domain's id and the copy is saved, so
				// the spoke domain gets its own copy of the record.
				sendMasterRecordCopy(externalParty, spokeDomain.getId());
					
				//send notification message to spoke domain to notify they are now registered for external access
				ExternalAccessModel.sendMasterAccountNotification(externalAccessRequest, externalAccessDomain.getUsers());
				
				// The temp user is removed before the request is saved, and the flag is reset so a
				// later DataException does not destroy it again.
				AuthenticationUtil.destroyTempUser();
				tempUserSet = false;
				
				//set external domain type and domain id on external access request doc
				setApprovedRequestFields(externalAccessRequest, externalAccessDomain, existingExternalDomain);
				
				//save external access request
				saveRequest(externalAccessRequest, "approved");
				
				actionContext.setExternalAccessDomain(externalAccessDomain);
			}
			//send result message back to external party no matter if it has been approved or rejected
			ExternalAccessModel.sendRequestResultNotification(hubDomainUUID, externalAccessRequest);
			
			// Callers read "result" for the outcome and "docEntity" for the updated request.
			actionContext.setResult("result", "processed");
			actionContext.setResult("docEntity", externalAccessRequest);
		} catch (DataException e) {
			// On failure the temp user and the temp login are dropped before the exception is
			// handled; otherwise they would outlive this action.
			if (tempUserSet) {
				AuthenticationUtil.destroyTempUser();
			}
			// Checked separately from tempUserSet, so any system temp login still active at
			// failure is ended before the exception is handled.
			if(AuthenticationUtil.isSystemTempLogin()){
				AuthenticationUtil.systemTempLogout();
			}
			
			// The handler's returned exception is what propagates to the caller.
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}

	/**
	 * Reads the raw "status" value and casts it, so a non-String status would fail with
	 * ClassCastException here.
	 */
	private boolean isRequestValid(DynamicEntity externalAccessRequest) {
		return StringUtils.equals((String) externalAccessRequest.get("status"), "pending");
	}

	/* wrap the existing external domain or create a new one */
	private ExternalAccessDomain setupExternalAccessDomain(String accessCategory, DynamicEntity externalParty,
			DynamicEntity existingExternalDomain) throws DataException {
		
		ExternalAccessDomain externalAccessDomain = null;
		if (existingExternalDomain != null) {
			externalAccessDomain = new ExternalAccessDomain(existingExternalDomain);
		} else {
			externalAccessDomain = ExternalAccessModel.setupNewDomain(accessCategory, externalParty);
		}
		return externalAccessDomain;
	}

	/**
	 * The party is stored on the request as serialized bytes under "externalPartyObject";
	 * deserializing them rebuilds the party entity.
	 */
	private DynamicEntity retrieveExternalParty(DynamicEntity externalAccessRequest) throws DataException {
		SerializedEntity serializedEntity = new SerializedEntity();
		serializedEntity.setSerializedContent(externalAccessRequest.getByteArray("externalPartyObject"));
		return SerializationManager.deserialize(serializedEntity);
	}

	/**
	 * A domain passed in the action context takes precedence; otherwise the lookup is by party,
	 * and a null result makes the approval create a new domain.
	 */
	private DynamicEntity retrieveExistingExternalDomain(DynamicEntity inputDomain, String accessCategory,
			DynamicEntity externalParty) throws DataException {
		DynamicEntity externalDomain = null;
		
		if (inputDomain != null) {
			externalDomain = inputDomain;
		} else {			
			externalDomain = ExternalAccessModel.getExternalDomain(externalParty);
			if (externalDomain != null) {
				logger.info("Domain: " + externalDomain.getDomainId() + " has already existed. Use the existing domain to continue the process.");
			}
		}
		return externalDomain;
	}

	/* get existing Hub domain group */
	private DynamicEntity getHubDomainGroup(String accessCategory, String hubDomainUUID) throws DataException {
		DynamicEntity hubDomainGroup = null;
		Criterion criterion = new Criterion("DomainGroup");
		criterion.addRestriction(Restriction.eq("ownerDomain", hubDomainUUID));
		criterion.addRestriction(Restriction.eq("category", accessCategory));
		// The group must match both the hub domain id and the access category.
		hubDomainGroup = DynamicEntityModel.findUniqueBy(criterion, true);
		
		// A missing group is reported as a DataException, so process removes the temp user and
		// hands it to the exception handler.
		if (hubDomainGroup == null) {
			throw new DataException(null, "hub domain group not found. Hub domain ID: " + hubDomainUUID + "; Access categroy: " + accessCategory);
		}
		return hubDomainGroup;
	}

	private void setApprovedRequestFields(DynamicEntity externalAccessRequest, ExternalAccessDomain externalAccessDomain, DynamicEntity existingExternalDomain) {
		DynamicEntity spokeDomain = externalAccessDomain.getDomain();
		// externalDomainId records the spoke domain's id whether the domain was reused or newly
		// created.
		externalAccessRequest.put("externalDomainId", spokeDomain.getId());
		
		if (existingExternalDomain != null) {
			externalAccessRequest.put("externalDomainType", ProcessExternalAccessRequestAction.EXISTING_EXTERNAL_DOMAIN);
		} else {
			externalAccessRequest.put("externalDomainType", ProcessExternalAccessRequestAction.NEW_EXTERNAL_DOMAIN);
		}
	}

	/**
	 * Overwrites the status and updatedOn timestamp, and sets both the domain id and hub domain id
	 * to "/" before saving.
	 */
	private void saveRequest(DynamicEntity externalAccessRequest, String status) throws DataException {
		externalAccessRequest.setDomainId("/");
		externalAccessRequest.setHubDomainId("/");
		externalAccessRequest.put("status", status);
		externalAccessRequest.put("updatedOn", DateTime.now());	
	
		DynamicEntityModel.saveEntity(externalAccessRequest);
	}
	private void sendMasterRecordCopy(DynamicEntity masterRecord, String spokeDomainId) throws DataException {
		DynamicEntity copy = ExternalAccessModel.copyMasterRecordForExternalDomain(masterRecord, spokeDomainId);
		DynamicEntityModel.saveEntity(copy);
	}
}
