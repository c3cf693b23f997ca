/*
 * Saves the current user's default navigation entry for one navigation module. There is one
 * UserNaviDefault entity per pair of module id and username: the existing one is updated, or a new
 * one is created when none is found. Each call overwrites the default entry id and the type, then
 * locks, saves and unlocks the entity in that order, and returns it as "result".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ViewSetAsDefault;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.SaveDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

public class ViewSetAsDefaultAction extends BaseAction<ViewSetAsDefault> implements Transactional {
	
	/**
	 * Values stored in the entity's "type" field: TYPE_FAVORITE (2) when the context says the view
	 * is a favorite, TYPE_NAVI_ENTRY (1) otherwise.
	 */
	public static final int TYPE_NAVI_ENTRY = 1;
	public static final int TYPE_FAVORITE = 2;
	
	@Override
	protected void process(ViewSetAsDefault actionContext) throws ActionException {
		try {
			String userId = AuthenticationUtil.getUser().getUsername();
			String naviId = actionContext.getNaviModuleId(); 
			Criterion criterion = new Criterion("UserNaviDefault");
			criterion.addRestriction(Restriction.and(Restriction.eq("naviModuleId", naviId), Restriction.eq("username", userId)));
			// Both the module id and the username must match; a null result means this user has no
			// default for the module yet.
			DynamicEntity userNaviDefault = DynamicEntityModel.findUniqueBy(criterion, false);
			
			if(userNaviDefault == null){
				userNaviDefault = DynamicEntityModel.createDynamicEntity("UserNaviDefault");
				userNaviDefault.put("naviModuleId", naviId);
				userNaviDefault.put("username", userId);
			}
			
			userNaviDefault.put("defaultNaviEntryId", actionContext.getNaviEntryId());
			
			if(actionContext.getIsFavoriteView()){
				userNaviDefault.put("type", TYPE_FAVORITE);
			} else {
				userNaviDefault.put("type", TYPE_NAVI_ENTRY);
			}
			
			// Each worker action is built on the same entity, so the lock, the save and the unlock
			// all act on the values set above.
			LockDocWorkerAction lockDoc = new LockDocWorkerAction(userNaviDefault);
			lockDoc.execute();

			SaveDocWorkerAction saveDoc = new SaveDocWorkerAction(userNaviDefault);
			saveDoc.execute();
			
			UnlockDocWorkerAction unlockDoc = new UnlockDocWorkerAction(userNaviDefault);
			unlockDoc.execute();
			
			actionContext.setResult("result", userNaviDefault);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}

}
