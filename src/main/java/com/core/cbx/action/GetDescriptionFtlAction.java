/*
 * Fetches the description template text for a module and applied level from CpmUtil and returns it
 * as "result"; data errors go through the shared exception handler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetDescriptionFtl;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.util.CpmUtil;

public class GetDescriptionFtlAction extends BaseAction<GetDescriptionFtl> {

	@Override
	protected void process(GetDescriptionFtl actionContext) throws ActionException {
		try {
			String descriptionFtl = CpmUtil.getDescriptionFtl(actionContext.getModule(), actionContext.getAppliedLevel());
			actionContext.setResult("result", descriptionFtl);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}
}
