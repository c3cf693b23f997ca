/*
 * Exercises the single-argument and defaulting forms of doConvert on the Long, Boolean and
 * BigDecimal converters. The cases cover padded text, database number types, numeric and word
 * booleans, and empty, unconvertible or null input.
 */
package com.core.cbx.common.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

public class ConverterTest {

    @Test
    public void convertsDatabaseAndTextValues() {
        assertEquals(Long.valueOf(12), new LongConverter().doConvert(" 12 "));
        assertEquals(Long.valueOf(12), new LongConverter().doConvert(new BigDecimal("12")));
        assertEquals(Boolean.TRUE, new BooleanConverter().doConvert(1));
        assertEquals(Boolean.FALSE, new BooleanConverter().doConvert("no"));
        assertEquals(new BigDecimal("1.50"), new BigDecimalConverter().doConvert("1.50"));
        // Empty text converts to null, not to zero and not to an exception.
        assertNull(new LongConverter().doConvert(""));
    }

    @Test
    public void givesTheDefaultWhenTheValueDoesNotConvert() {
        // "1.5" has a fraction, so it does not convert to a Long and the given default of -1 comes
        // back.
        assertEquals(Long.valueOf(-1), new LongConverter().doConvert("1.5", -1L));
        assertEquals(Boolean.TRUE, new BooleanConverter().doConvert("maybe", Boolean.TRUE));
        assertEquals(Long.valueOf(7), new LongConverter().doConvert(null, 7L));
    }
}
