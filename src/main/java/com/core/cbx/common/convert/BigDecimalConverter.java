package com.core.cbx.common.convert;

import com.core.cbx.common.util.NumberUtil;

import java.math.BigDecimal;

/**
 * Gives a BigDecimal from a number or a numeric text; blank text gives null.
 */
public class BigDecimalConverter implements Converter<BigDecimal> {

    @Override
    public BigDecimal doConvert(Object value) {
        // Every rule, including what throws, follows NumberUtil.toBigDecimal.
        return NumberUtil.toBigDecimal(value);
    }
}
