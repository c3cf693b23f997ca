package com.core.cbx.common.convert;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Gives a Boolean from a Boolean, a number (0 is false) or a text ("true", "yes", "on", "y",
 * "1" and their opposites); blank text gives null.
 */
public class BooleanConverter implements Converter<Boolean> {

    @Override
    public Boolean doConvert(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // intValue truncates first, so 0.5 gives false and 2 gives true.
            return ((Number) value).intValue() != 0;
        }
        String text = StringUtils.trimToNull(value.toString());
        if (text == null) {
            return null;
        }
        // "1" and "0" are matched here; other words go to BooleanUtils.
        Boolean result = "1".equals(text) ? Boolean.TRUE : "0".equals(text) ? Boolean.FALSE
                : BooleanUtils.toBooleanObject(text);
        // An unknown word such as "maybe" throws instead of giving null, so blank text stays the
        // only null.
        if (result == null) {
            throw new IllegalArgumentException("Not a boolean: " + value);
        }
        return result;
    }
}
