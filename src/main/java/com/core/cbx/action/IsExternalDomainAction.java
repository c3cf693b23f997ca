/*
 * Asks ExternalAccessModel whether the context's domain id is an external domain and writes that
 * boolean back onto the context; no result-map entry is set.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.IsExternalDomain;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.domain.externalAccess.ExternalAccessModel;

public class IsExternalDomainAction extends BaseAction<IsExternalDomain> {

	@Override
	protected void process(IsExternalDomain actionContext)
			throws ActionException {
		boolean result = ExternalAccessModel.isExternalDomain(actionContext.getDomainId());
		actionContext.setExternalDomain(result);
	}
}
