package com.core.cbx.common.util;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

/**
 * Number helpers.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * A number or a numeric text as BigDecimal; null or blank gives null.
     */
    public static BigDecimal toBigDecimal(Object number) {
        // A BigDecimal comes back as the same instance.
        if (number == null || number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        String text = number.toString().trim();
        // Text that is not numeric throws NumberFormatException, as does the text of a NaN or
        // infinite Double.
        return StringUtils.isEmpty(text) ? null : new BigDecimal(text);
    }

    /**
     * A number or a numeric text as long, or the default when it is none.
     */
    public static long toLong(Object number, long defaultValue) {
        try {
            BigDecimal value = toBigDecimal(number);
            // longValueExact throws on a nonzero fraction or a value outside long: "2.0" gives 2,
            // "2.5" the default.
            return value == null ? defaultValue : value.longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return defaultValue;
        }
    }
}
