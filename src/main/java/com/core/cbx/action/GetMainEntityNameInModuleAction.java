/*
 * Asks the entity definition manager for the main entity name of the given module and returns it
 * as "result"; data errors go through the shared exception handler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetMainEntityNameInModule;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.exception.DataException;

public class GetMainEntityNameInModuleAction extends BaseAction<GetMainEntityNameInModule> {

	@Override
	protected void process(GetMainEntityNameInModule actionContext) throws ActionException {
		try {
			String entityName = EntityDefManager.getMainEntityNameInModule(actionContext.getModule());
			actionContext.setResult("result", entityName);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}
}
