/*
 * Saves one "UITracking" entity per call, recording the UI action id and its execute time from the
 * context along with the time of tracking. When there is a logged-in user it also records the
 * username and current domain id, and when there is session info it also records the session id
 * and client IP address.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.SaveUITracking;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.session.CntSessionInfo;
import com.core.cbx.security.session.SessionUtil;
import com.core.cbx.security.user.CntUser;

public class SaveUITrackingAction extends BaseAction<SaveUITracking>{
	private static final String ENTITY_UITRACKING_LOG = "UITracking";
	
	private static final String VAR_USER_ID = "userId";
	private static final String VAR_DOMAIN_ID = "domainId";	
	private static final String VAR_SESSION_ID = "sessionId";
	private static final String VAR_CLIENT_ADDRESS = "clientAddress";		
	private static final String VAR_ACTION_ID = "actionId";
	private static final String VAR_EXECUTE_TIME = "executeTime";
	private static final String VAR_TRACKED_ON = "trackedOn";
	
	@Override
	protected void process(SaveUITracking actionContext) throws ActionException{
		try{
			DynamicEntity uiTracking  = DynamicEntityModel.createDynamicEntity(ENTITY_UITRACKING_LOG);

			CntUser cntUser = AuthenticationUtil.getUser();
			// Without a user, the user and domain fields stay unset but the entry is still saved.
			if(cntUser != null){
				uiTracking.put(VAR_USER_ID, cntUser.getUsername());
				uiTracking.put(VAR_DOMAIN_ID, AuthenticationUtil.getUserCurrentDomainId());
			}
			
			CntSessionInfo cntSessionInfo =  SessionUtil.getCurrentUserSessionInfo();		
			// Without session info, the session and client address fields stay unset and the entry
			// is still saved.
			if(cntSessionInfo != null){
				uiTracking.put(VAR_SESSION_ID, cntSessionInfo.getSessionId());
				uiTracking.put(VAR_CLIENT_ADDRESS, cntSessionInfo.getIpAddress());
			}

			uiTracking.put(VAR_ACTION_ID, actionContext.getUiActionId());
			uiTracking.put(VAR_EXECUTE_TIME, actionContext.getUiExecuteTime());
			uiTracking.put(VAR_TRACKED_ON, DateTime.now());
			
			DynamicEntityModel.saveEntity(uiTracking);
		} catch (Exception e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}		
	}
}
