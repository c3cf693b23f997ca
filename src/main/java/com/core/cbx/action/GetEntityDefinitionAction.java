/*
 * Returns an entity definition as "result": the latest one when the context gives no version,
 * otherwise the one for that exact version. Data errors, including a missing definition, go
 * through the shared exception handler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetEntityDefinition;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.exception.DataException;

/**
 * this action would returns latest entity definition if no version specified
 */
public class GetEntityDefinitionAction extends BaseAction<GetEntityDefinition> {

	@Override
	protected void process(GetEntityDefinition actionContext)
			throws ActionException {
		try {
			EntityDefinition entityDef = null;
			Integer version = actionContext.getVersion();
			// Null means no version was given; any non-null value, even one that does not exist,
			// is looked up exactly.
			if (version == null) {
				entityDef = EntityDefManager
						.getLatestEntityDefinition(
								actionContext.getEntityName());
			} else {
				entityDef = EntityDefManager.getEntityDefinition(
						actionContext.getEntityName(), version);
			}
			actionContext.setResult("result", entityDef);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}
}
