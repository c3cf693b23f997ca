/*
 * Scheduled job that reads how many days serialized entities may be kept from system
 * configuration, then asks the serialization manager to delete those older than that age.
 */
package com.core.cbx.task.handler;

import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.serializer.SerializationManager;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Handler to clean up the serialized entity in serialization table.
 */
public class CleanUpSerializedEntityDaysBeforeHandler extends ScheduledHandlerImpl {
	private static final String SYS_CONF_SERIALIZED_ENTITY_EXPIRED_DAYS = "system.serializedEntityExpiredDays";

	private static final long DEFAULT_EXPIRED_DAYS = 30;

	@Override
	protected void processJob() {
		// A missing or non-numeric config value falls back to 30 days; for example, "abc" yields
		// 30.
		long serializedEntityDaysBefore = NumberUtils.toLong(
			SystemConfigManager.getInstance().getConfigValue(SYS_CONF_SERIALIZED_ENTITY_EXPIRED_DAYS, "/"),
			DEFAULT_EXPIRED_DAYS);
		SerializationManager.cleanUpSerializedEntityDaysBefore(serializedEntityDaysBefore);
	}
}
