/*
 * Looks up the custom field definition for an entity within the current user's working domain and
 * returns it as "result"; data errors go through the shared exception handler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetCustomFieldDef;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.def.CustomFieldDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

public class GetCustomFieldDefAction extends BaseAction<GetCustomFieldDef> {

	@Override
	protected void process(GetCustomFieldDef actionContext)throws ActionException {
		try {
			DynamicEntity custFieldDef = CustomFieldDefManager.getCustomFieldDef(
							AuthenticationUtil.getUserWorkingDomainId(),
							actionContext.getEntityName());
			actionContext.setResult("result", custFieldDef);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}

}
