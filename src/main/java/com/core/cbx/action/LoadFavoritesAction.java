/*
 * Loads the current user's favorites of one type, optionally limited to one navigation module, and
 * orders them by descending seq. The query uses the latest Favorite entity definition and matches
 * createUser against the logged-in username. The user's chosen default is read from a
 * UserNaviDefault record of favorite type for that user, module and working domain, and the
 * matching favorite is marked before the list is stored as "result".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadFavorites;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LoadFavoritesAction extends BaseAction<LoadFavorites> {
	private static final CNTLogger LOGGER = LogFactory.getLogger(LoadFavoritesAction.class);
	
	@Override
	protected void process(LoadFavorites actionContext) throws ActionException {
		try {
			EntityDefinition favoriteDef = EntityDefManager.getLatestEntityDefinition("Favorite");
			Criterion criterion = new Criterion(favoriteDef.getEntityName(), favoriteDef.getEntityVersion());
			criterion.addRestriction(Restriction.and(Restriction.eq("type", actionContext.getType()),
					Restriction.eq("createUser", AuthenticationUtil.getUser().getUsername())));
			if (StringUtils.isNotBlank(actionContext.getNaviModuleId())) {
				criterion.addRestriction(Restriction.eq("naviModuleId", actionContext.getNaviModuleId()));
			}
			// Descending seq puts the favorite with the highest sequence number first.
			criterion.addOrder(Order.desc("seq"));
			
			List<DynamicEntity> favorites = DynamicEntityModel.findEntities(criterion, false);
			
			// Marking changes the same entity objects that are then stored as the result.
			setDefault(actionContext.getNaviModuleId(), favorites);
			actionContext.setResult("result", favorites);
			
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}

	}

	@Override
	protected void postAuthorize(LoadFavorites actionContext)
			throws ActionException {	
	}

	@Override
	protected void preAuthorize(LoadFavorites actionContext)
			throws ActionException {
	}
	
	private String retrieveUserDefaultFavorite(String naviModuleId) throws DataException {
		LOGGER.info("+++++++++++++++++++++++++++++++++++++retrieveUserDefaultFavorite");
		CntUser user = AuthenticationUtil.getUser();
		Criterion criterion = new Criterion("UserNaviDefault");
		// All four conditions must match, so a default saved under another working domain is not
		// found.
		criterion.addRestriction(Restriction.and(Restriction.eq("naviModuleId", naviModuleId),
				Restriction.eq("type", ViewSetAsDefaultAction.TYPE_FAVORITE), Restriction
						.eq("username", user.getUsername()), Restriction.eq("domainId", AuthenticationUtil.getUserWorkingDomainId())));
		DynamicEntity userNaviDefault = DynamicEntityModel.findUniqueBy(criterion, false);
		if (userNaviDefault != null) {
			LOGGER.info("++++++++++++++++++++++++++++++++++++UserDefaultNaviEntry: " + userNaviDefault);
			return userNaviDefault.getString("defaultNaviEntryId");
		} else {
			// An empty string, not null, means there is no default; setDefault treats it as
			// nothing to mark.
			return "";
		}
	}
	
	private void setDefault(String naviModuleId, List<DynamicEntity> favorites) throws ActionException {
		String defaultFavoriteId;
		try {
			defaultFavoriteId = retrieveUserDefaultFavorite(naviModuleId);
			if (favorites != null && StringUtils.isNotEmpty(defaultFavoriteId)) {
				for (DynamicEntity favorite : favorites) {
					// The id comparison ignores case, and only the first match is marked; the
					// other favorites are left unchanged.
					if (StringUtils.equalsIgnoreCase(defaultFavoriteId, favorite.getString("id"))) {
						favorite.put("isDefault", true);
						break;
					}
				}
			}
		} catch (DataException e) {
			// Unlike in process, a failure while reading the default is wrapped directly with code
			// 000001 rather than passed to the handler.
			throw new ActionException("000001", e);
		}
	}

}
