/*
 * Delivers one unshown instant notification per call for a given user. It finds the user's
 * notifications with shown = 0 ordered by publishOn, takes the oldest, marks it shown, saves it
 * and returns it as "docEntity". Repeated calls therefore step through the backlog oldest first. A
 * blank user id or an empty backlog leaves no result.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetInstantNotification;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.LogFactory;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class GetInstantNotificationAction extends BaseAction<GetInstantNotification> {

	/**
	 * Declared here as a private field, so this class uses this logger rather than the base
	 * class's logger.
	 */
	private final CNTLogger logger = LogFactory.getLogger(GetInstantNotificationAction.class);
	
	@Override
	protected void process(GetInstantNotification actionContext)
			throws ActionException {
		try {
			Criterion criterion = new Criterion("InstantNotification");
			// With a blank user id no query runs and no result is set.
			if (StringUtils.isNotBlank(actionContext.getUserId())) {
				criterion.addRestriction(Restriction.eq("userId", actionContext.getUserId()));
				criterion.addRestriction(Restriction.eq("shown", 0));
				criterion.addOrder(Order.asc("publishOn"));
				List<DynamicEntity> instantNotifications = DynamicEntityModel.findEntities(criterion,false);
				
				if (CollectionUtils.isNotEmpty(instantNotifications)) {
					// Only the oldest match is handled; the rest are left for later calls.
					DynamicEntity instantNotification = instantNotifications.get(0);
					if (instantNotification != null) {
						// The shown flag is written back so this notification is not returned
						// again.
						instantNotification.putValue("shown", true);
					}
					DynamicEntityModel.saveEntity(instantNotification);
					actionContext.setResult("docEntity", instantNotification);
				} else {
					logger.debug("GetInstantNotificationAction.process(): no record in DB");
				}
				
				
			}
		} catch (DataException e) {
			// Data errors are wrapped directly with this class's own id instead of going through
			// the shared exception handler.
			throw new ActionException("GetInstantNotificationAction.process()", "Failed to get InstantNotification", e);
		}
		
		
	}

}
