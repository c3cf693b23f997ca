/*
 * Finds the latest CPM documents linked to a given document. The document's module comes from its
 * latest entity definition. The list, which may be empty, is returned as "resultSet".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetCpmDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.List;

public class GetCpmDocAction extends BaseAction<GetCpmDoc> {

	@Override
	protected void process(GetCpmDoc actionContext) throws ActionException {
		try {
			DynamicEntity doc = actionContext.getDoc();
			EntityDefinition docDef = EntityDefManager
					.getLatestEntityDefinition(doc.getEntityName());

			// Match on module, document id and isLatest = true, so older CPM versions of the same
			// document are left out.
			Criterion criterion = new Criterion("CpmDoc");
			criterion.addRestriction(Restriction.eq("module",
					docDef.getModule()));
			criterion.addRestriction(Restriction.eq("docId",
					doc.getId()));
			criterion.addRestriction(Restriction.eq(
					"isLatest", true));

			List<DynamicEntity> cpmDocs = DynamicEntityModel.findEntities(criterion, false);
			actionContext.setResult("resultSet", cpmDocs);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}
}
