/*
 * Converts values to a DateTime that keeps the time of day. A DateTime is returned unchanged, and
 * a java.util.Date is converted in the JVM default zone. A string is tried first with the user's
 * "ui.format.date" pattern, then with "ui.format.datetime".
 */
package com.core.cbx.data.convert;

import com.core.cbx.common.convert.Converter;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.security.AuthenticationUtil;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * The inherited two-argument doConvert calls this override through dynamic dispatch, so default
 * handling here also skips the day truncation.
 */
public class DateTimeConverter extends DateConverter implements
		Converter<DateTime> {

	/**
	 * Parses with the date format first, then falls back to the datetime format.
	 */
	@Override
	public DateTime doConvert(Object value) {
		DateTime result = null;
		
		if(value == null) {
			return null;
		}

		if(value instanceof DateTime) {
			// Unlike the parent, no truncation: the value comes back exactly as given.
			return (DateTime)value;
		}

		// a java.util.Date, such as the date of an Excel cell
		if (value instanceof Date) {
			return DateTime.forInstant(((Date) value).getTime(), TimeZone.getDefault());
		}

		if (value instanceof String) {
			String dateStr = (String) value;
			if (StringUtils.isBlank(dateStr)) {
				return null;
			}

			String format = "";
			try {
				format = SystemConfigManager.getInstance().getConfigValue(
						"ui.format.date",
						AuthenticationUtil.getUserWorkingDomainId());
				// The fallback runs only when this step throws; a parse that returns null without
				// throwing skips it and fails at the null check below.
				result = DateTime.parseToDateTime(dateStr, format);
			} catch (Exception e1) {
				try {
					format = SystemConfigManager.getInstance().getConfigValue(
							"ui.format.datetime",
							AuthenticationUtil.getUserWorkingDomainId());
					result = DateTime.parseToDateTime(dateStr, format);
				} catch (Exception e2) {
					// When both patterns fail, only the second exception is kept as the cause.
					throw new RuntimeException(
							"Failed to convert to DateTime type with value:"
									+ value, e2);
				}
			}
		}
		
		// Also reached for input types other than DateTime, Date and String.
		if(result == null) {
			throw new RuntimeException(
					"Failed to convert to DateTime type with value:"
							+ value);
		}

		return result;
	}

}
