/*
 * Converts incoming values to a DateTime that keeps only the date part. A DateTime is truncated
 * directly, and a java.util.Date becomes a DateTime in the JVM default time zone. A string is
 * parsed with the "ui.format.date" pattern configured for the current user's working domain, and
 * any other type raises a RuntimeException. The two-argument form wraps the one-argument form and
 * returns a caller-supplied default instead of throwing. DateTimeConverter extends this class.
 */
package com.core.cbx.data.convert;

import com.core.cbx.common.convert.Converter;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.security.AuthenticationUtil;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class DateConverter implements Converter<DateTime> {

	
	private final CNTLogger logger = LogFactory.getLogger(DateConverter.class);

	@Override
	public DateTime doConvert(Object value) {
		DateTime result = null;

		if (value == null) {
			return null;
		}

		if (value instanceof DateTime) {
			// A DateTime is truncated here and returned at once, so it never reaches the null
			// check below.
			return ((DateTime) value).truncate(DateTime.Unit.DAY);
		}

		// a java.util.Date, such as the date of an Excel cell
		if (value instanceof Date) {
			// The instant is read in the JVM default zone, so the day it falls on depends on the
			// server's zone.
			result = DateTime.forInstant(((Date) value).getTime(), TimeZone.getDefault());
		}

		if (value instanceof String) {
			String dateStr = (String) value;

			// A blank string counts as "no value" and returns null rather than failing.
			if (StringUtils.isBlank(dateStr)) {
				return null;
			}

			String format = "";
			try {
				// The pattern is fetched on every call and depends on the authenticated user's
				// working domain, so the same text may parse differently for different users.
				format = SystemConfigManager.getInstance().getConfigValue(
						"ui.format.date",
						AuthenticationUtil.getUserWorkingDomainId());
				result = DateTime.parseToDateTime(dateStr, format);
			} catch (Exception e) {
				// Config lookup and parse failures are both wrapped, with the original exception
				// kept as the cause.
				throw new RuntimeException(
						"Failed to convert to DateTime type with value:"
								+ value, e);
			}
		}

		// Reached for input of another type as well as for a parse that yields null; both fail.
		if (result == null) {
			throw new RuntimeException(
					"Failed to convert to DateTime type with value:" + value);
		}

		// Drops the time of day, so Date and String inputs end on the same day boundary as
		// DateTime inputs.
		result = result.truncate(DateTime.Unit.DAY);
		
		return result;
	}

	
	@Override
	public DateTime doConvert(Object value, DateTime defaultValue) {
		DateTime result = null;
		// Null and blank input return the default at once, without calling doConvert and without
		// logging.
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof String && StringUtils.isBlank((String) value)) {
			return defaultValue;
		}

		try {
			// Every failure, including an unsupported input type, is logged as a warning and
			// replaced by the default.
			result = doConvert(value);
		} catch (Exception e) {
			logger.warn("000001",
					"Failed to convert to String with value: " + value
							+ " returning default value [" + defaultValue
							+ "] as result.");
			result = defaultValue;
		}
		return result;
	}

}
