package com.core.cbx.common.convert;

import com.core.cbx.common.util.NumberUtil;

import java.math.BigDecimal;

/**
 * Gives a Long from a number or a numeric text; blank text gives null and a fraction is an error.
 */
public class LongConverter implements Converter<Long> {

    @Override
    public Long doConvert(Object value) {
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        BigDecimal number = NumberUtil.toBigDecimal(value);
        // longValueExact throws ArithmeticException on a fraction or beyond the long range, e.g.
        // 1.5 or 1E19; 1.0 passes as 1.
        return number == null ? null : Long.valueOf(number.longValueExact());
    }
}
