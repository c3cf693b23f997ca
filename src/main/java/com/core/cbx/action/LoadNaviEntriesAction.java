/*
 * Returns the entries of one navigation module from the current user's navigation list, sorted by
 * seq, with the configured default entry flagged. The default comes from the user's own
 * UserNaviDefault record of navi-entry type, or from the domain NaviDefault record for the module
 * if the user has none. When neither exists, no isDefault flags are written. Data and
 * authorization failures both become ActionException 010062 carrying the module id.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadNaviEntries;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.util.NaviUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LoadNaviEntriesAction extends BaseAction<LoadNaviEntries> {
	private static final CNTLogger LOGGER = LogFactory.getLogger(LoadNaviEntriesAction.class);

	@Override
	public void process(LoadNaviEntries actionContext) throws ActionException {
		try {
			//Get the current user's navigation list
			CntUser user = AuthenticationUtil.getUser();
			List<DynamicEntity> modules = NaviUtil.getUserNavigationList(user.getId());
			
			//Extract the entries from the navi module in question
			List<DynamicEntity> returnList = new ArrayList<DynamicEntity>();
			for (DynamicEntity module : modules) {
				// Every module with a matching id adds its entries, and an unknown module id gives
				// an empty list.
				if (StringUtils.equals(module.getId(), actionContext.getNaviModuleId())) {
					returnList.addAll(module.<DynamicEntity>getEntityCollection("entries"));
				}
			}
			
			//Sort the entries
			Collections.sort(returnList, new Comparator<DynamicEntity>() {
				public int compare(DynamicEntity entry1, DynamicEntity entry2) {
					// Sorts by seq as Long values in ascending order, so 2 comes before 10
					// numerically.
					return entry1.getLong("seq").compareTo(entry2.getLong("seq"));
				}
			});
			
			//Set the default entry in the list
			setDefault(actionContext.getNaviModuleId(), returnList);
			
			//Set the action result.
			actionContext.setResult("result", returnList);
		} catch (DataException e) {
			throw new ActionException("010062", "Fail to load navigation entries. naviModuleId=" + actionContext.getNaviModuleId(), e);
		} catch (AuthorizationException e) {
			throw new ActionException("010062", "Fail to load navigation entries. naviModuleId=" + actionContext.getNaviModuleId(), e);
		}
	}
		
	/**
	 * Sets the default entry in result list.
	 * 
	 * @param naviModuleId
	 * @param returnList
	 * @throws DataException
	 */
	private void setDefault(String naviModuleId, List<DynamicEntity> returnList) throws DataException {
		String defaultEntry = retrieveUserDefaultNaviEntry(naviModuleId);
		// A blank value counts as unset, so an empty user default also falls back to the domain
		// default.
		if (StringUtils.isBlank(defaultEntry)) {//user default hasn't set yet
			defaultEntry =  retrieveDomainDefaultNaviEntry(naviModuleId);
		}
		
		// Only a non-blank default touches the flags. For example, with default E9 and entries E1
		// and E2, neither entry matches, so both are set to false and then E1 is set to true.
		if (StringUtils.isNotBlank(defaultEntry)) {
			LOGGER.info("+++++++++++++++++++++++++++++++++++++resetDefault: " + defaultEntry);
			boolean hasDefault = false;
			for (DynamicEntity entry : returnList) {
				if (StringUtils.equals(entry.getString("naviEntryId"), defaultEntry)) {
					// Every entry gets an explicit true or false, which clears any flag set
					// earlier.
					entry.putValue("isDefault", true);
					hasDefault = true;
				} else {
					entry.putValue("isDefault", false);
				}
			}
			//set first one as default if no entry matches the default
			if (!hasDefault && returnList.size() > 0) returnList.get(0).putValue("isDefault", true);
		} 		
	}
	
	private String retrieveUserDefaultNaviEntry(String naviModuleId) throws DataException {
		LOGGER.info("+++++++++++++++++++++++++++++++++++++retrieveUserDefaultNaviEntry");
		CntUser user = AuthenticationUtil.getUser();
		Criterion criterion = new Criterion("UserNaviDefault");
		criterion.addRestriction(Restriction.and(Restriction.eq("naviModuleId", naviModuleId),  
				Restriction.eq("username", user.getUsername()), Restriction.eq("type", ViewSetAsDefaultAction.TYPE_NAVI_ENTRY)));
		DynamicEntity userNaviDefault = DynamicEntityModel.findUniqueBy(criterion, false);
		if (userNaviDefault != null) {
			LOGGER.info("++++++++++++++++++++++++++++++++++++UserDefaultNaviEntry: " + userNaviDefault);
			return userNaviDefault.getString("defaultNaviEntryId");
		} else {
			// The null returned here is treated as blank by setDefault, which triggers the domain
			// fallback.
			return null;
		}
	}
	
	private String retrieveDomainDefaultNaviEntry(String naviModuleId) throws DataException {
		LOGGER.info("+++++++++++++++++++++++++++++++++++++retrieveDomainDefaultNaviEntry");
		// The domain-level fallback matches naviRegion against the module id and returns the
		// record's naviId as the default entry id.
		Criterion criterion = new Criterion("NaviDefault");
		criterion.addRestriction(Restriction.and(Restriction.eq("naviType", "NaviEntry"),  
				Restriction.eq("naviRegion", naviModuleId)));
		DynamicEntity naviDefault = DynamicEntityModel.findUniqueBy(criterion, false);
		
		LOGGER.info("+++++++++++++++++++++++++++++++++++++naviDefault:\n" + naviDefault);
		if (naviDefault != null) {
			return naviDefault.getString("naviId");
		} else {
			return null;
		}
	}
}
