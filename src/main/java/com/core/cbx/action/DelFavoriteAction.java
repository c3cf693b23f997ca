/*
 * Deletes a favorite, in a transaction because it implements Transactional. A default favorite
 * first loses its UserNaviDefault record. A search favorite also loses the View it refers to
 * through refId. ACL checking is turned off by overriding both authorize hooks with empty bodies.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.DelFavorite;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import org.apache.commons.lang.ObjectUtils;

public class DelFavoriteAction extends BaseAction<DelFavorite> implements
		Transactional {

	public static final String FAVO_TYPE_SEARCH = "favosearch";
	
	@Override
	protected void process(DelFavorite actionContext) throws ActionException {
		try {
			DynamicEntity favorite = actionContext.getFavorite();
			// The UserNaviDefault that points at this favorite is removed before the favorite
			// itself.
			if(actionContext.getIsDefaultFavorite()==true){
				Criterion criterion = new Criterion("UserNaviDefault");
				criterion.addRestriction(Restriction.eq("defaultNaviEntryId", favorite.getId()));
				DynamicEntity userNaviDefault = DynamicEntityModel.findUniqueBy(criterion, false);
				DynamicEntityModel.deleteEntity(userNaviDefault);
			}
			DynamicEntityModel.deleteEntity("Favorite",
					favorite.getId());
			// For type "favosearch", refId holds the id of the saved View, so that View is deleted
			// as well.
			if (FAVO_TYPE_SEARCH.equals(favorite.get("type"))) {
				// search case, need delete view
				DynamicEntityModel.deleteEntity("View",
						ObjectUtils.toString(favorite
								.get("refId")));
			}
		} catch (Exception e) {
			// Every exception, including runtime ones, goes through the shared handler, so callers
			// only see ActionException.
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}

	/**
	 * Empty on purpose: together with postAuthorize below, it skips the base ACL check for this
	 * action.
	 */
	@Override
	protected void preAuthorize(DelFavorite actionContext)
			throws ActionException {
	}

	@Override
	protected void postAuthorize(DelFavorite actionContext)
			throws ActionException {
	}
}
