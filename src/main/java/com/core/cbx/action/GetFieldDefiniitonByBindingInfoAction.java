/*
 * Resolves a field definition from an entity name and a binding path and returns it as "result".
 * The lookup is recursive, so the binding can reach into related entities.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetFieldDefiniitonByBindingInfo;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;

public class GetFieldDefiniitonByBindingInfoAction extends
		BaseAction<GetFieldDefiniitonByBindingInfo> {

	@Override
	protected void process(GetFieldDefiniitonByBindingInfo actionContext) throws ActionException {
		try {
			FieldDefinition fd = EntityDefManager.recursiveGetFieldDef(actionContext.getEntityName(), actionContext.getBindInfo());
			actionContext.setResult("result", fd);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}
}
