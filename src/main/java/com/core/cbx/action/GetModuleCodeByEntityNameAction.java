/*
 * Maps an entity name to its module code and returns it as "result". A blank name skips the
 * lookup, and lookup errors become ActionException "010001".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetModuleCodeByEntityName;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.exception.DataException;

import org.apache.commons.lang.StringUtils;

public class GetModuleCodeByEntityNameAction extends BaseAction<GetModuleCodeByEntityName> {

	@Override
	protected void process(GetModuleCodeByEntityName actionContext) throws ActionException {
		String module = null;
		String entityName = actionContext.getEntityName();
		// A null, empty or whitespace-only name skips the lookup, so "result" is still set, but to
		// null.
		if (StringUtils.isNotBlank(entityName)) {
			try {
				module = EntityDefManager.getModuleCodeByEntityName(entityName);
			} catch (DataException e) {
				throw new ActionException("010001",
						"Failed to get module code by entity name " + entityName, e);
			}
		}
		
		actionContext.setResult("result", module);
	
	}

}
