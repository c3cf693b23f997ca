/*
 * Finds the formatting profile for one field. It resolves the field definition from the entity
 * name and binding info, then asks the profile manager for that field's profile in the user's
 * working domain. The profile is returned as "result".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetFormatProfile;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.FormattingProfileManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

public class GetFormatProfileAction extends BaseAction<GetFormatProfile> {

	@Override
	protected void process(GetFormatProfile actionContext)
			throws ActionException {
		try {
			FieldDefinition fd = EntityDefManager
					.recursiveGetFieldDef(actionContext.getEntityName(),
							actionContext.getBindInfo());
			// The profile depends on both the domain and the resolved field definition, so the
			// same binding can give different profiles in different domains.
			DynamicEntity profile = FormattingProfileManager.getInstance()
					.getFormattingProfile(
							AuthenticationUtil.getUserWorkingDomainId(), fd);
			actionContext.setResult("result", profile);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}
}
