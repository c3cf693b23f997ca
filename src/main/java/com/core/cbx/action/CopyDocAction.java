/*
 * Copies a document into a new one of the same entity. It creates a blank document, fills it from
 * the source through the data inheritance returned by the subclass's getInheritanceId, and runs
 * new-document setup again on the result. It then clears version, revision and identifying fields
 * so the copy starts fresh. The copy is returned as "docEntity" and is not saved here.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.CopyDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.NewDocWorkerAction;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.inheritance.DataInheritanceModel;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

public abstract class CopyDocAction<T extends CopyDoc> extends BaseAction<T>
		implements Transactional {

	@Override
	protected void process(T actionContext) throws ActionException {
		DynamicEntity oldEntity = actionContext.getEntity();
		// newDoc
		NewDocWorkerAction newDocWorkerAction = new NewDocWorkerAction(
				oldEntity.getEntityName());
		// This first run only yields an empty target document of the source's entity type for the
		// inheritance transform to fill.
		newDocWorkerAction.execute();
		DynamicEntity newEntity = newDocWorkerAction.getDoc();
		String inheritanceId = getInheritanceId();
		// Checked after the blank document is built but before any data is copied; an empty id
		// fails with "015030".
		if (StringUtils.isEmpty(inheritanceId)) {
			throw new ActionException(
					"015030",
					"Inheritance id should not be blank.");
		}
		try {
			newEntity = DataInheritanceModel.transform(oldEntity,
					inheritanceId, AuthenticationUtil.getUser(), newEntity,
					false);

			// New-document setup runs a second time on the transformed entity so its defaults are
			// applied to the copied data.
			newDocWorkerAction = new NewDocWorkerAction(newEntity);
			newDocWorkerAction.execute();
			newEntity = newDocWorkerAction.getDoc();

			// reset entity version and revision
			newEntity.setRevision(null);
			newEntity.setVersion(null);

			newEntity.put("refNo", null);
			newEntity.put("isLatest", null);
			newEntity.put("isCpmInitialized", null);
		} catch (DataException e) {
			throw new ActionException(
					"015030",
					"Inheritance framework error.", e);
		}
		actionContext.setResult("docEntity", newEntity);
	}

	/**
	 * Returns the id of the data inheritance used to copy the document.
	 */
	protected abstract String getInheritanceId();

}
