/*
 * Creates CPM documents for a document from a CPM template. The template's applyLevel expression
 * is resolved against the document to get the target entities, and one CPM document is built,
 * saved and collected for each of them. The source document is flagged as initialized and saved
 * again on every iteration, and subclasses can add logic before and after each CPM save. Data
 * failures become ActionException 013001 and CPM failures become 013002.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.InitializeCpm;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.cpm.exception.CpmActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.util.CpmUtil;
import com.core.cbx.util.VariableResolver;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public class InitializeCpmAction extends BaseAction<InitializeCpm> implements Transactional{

	@Override
	protected void process(InitializeCpm actionContext) throws ActionException {
		try {
			DynamicEntity doc = actionContext.getDoc();
			DynamicEntity cpmTempl = DynamicEntityModel.findUniqueEntityBy("CpmTempl", "id", actionContext.getCpmTemplateId(), true);
			if(null == cpmTempl){
				// A missing template stops the action before anything is created or saved.
				throw new ActionException("010026", "A CPM Template can not be found with id :"+actionContext.getCpmTemplateId());
			}
			VariableResolver vr = new VariableResolver();
			String applyLevel = ObjectUtils.toString(cpmTempl.get("applyLevel"));
			List<DynamicEntity> applyEntities = (List<DynamicEntity>)vr.resolve(doc, applyLevel);
			List<DynamicEntity> result = new ArrayList<DynamicEntity>();
			for(DynamicEntity entity:applyEntities){
				DynamicEntity cpmDoc = null;
				try {
					cpmDoc = CpmUtil.createCpmDoc(cpmTempl, doc, entity);
				} catch (CpmActionException cpmEx) {
					CpmUtil.repackValidationError(cpmEx, actionContext);
					throw cpmEx;
				}
				// The flag is set before doc is saved, so each save in the loop persists it. With
				// no apply entities the loop never runs, so doc is neither flagged nor saved and
				// the result list is empty.
				doc.put("isCpmInitialized", Boolean.TRUE);
				this.beforeSaveCpmDoc(cpmDoc);
				DynamicEntityModel.saveEntity(cpmDoc);
				DynamicEntityModel.saveEntity(doc);
				this.afterSaveCpmDoc(cpmDoc);
				result.add(cpmDoc);
			}
			
			actionContext.setResult("result", result);
			actionContext.setResult("docEntity", doc);
		} catch (DataException e) {
			throw new ActionException("013001", e);
		} catch (CpmActionException e) {
			throw new ActionException("013002", e);
		}

	}

	@Override
	protected void postAuthorize(InitializeCpm actionContext)
			throws ActionException {
	}
	
	@Override
	protected void preAuthorize(InitializeCpm actionContext)
			throws ActionException {
	}
	
	@Override
	protected void validate(InitializeCpm actionContext) throws ActionException {
		super.validate(actionContext);
		// The anchor field date check for the chosen template runs only after the base validation
		// has passed.
		CpmUtil.validateAnchorFieldDate(actionContext, actionContext.getCpmTemplateId());
	}
	
	protected void beforeSaveCpmDoc(DynamicEntity cpmDoc) throws ActionException{
		//The method can be overrided by the subclass to add more logic action
	}
	
	protected void afterSaveCpmDoc(DynamicEntity cpmDoc) throws ActionException{
		//The method can be overrided by the subclass to add more logic action
	}

}
