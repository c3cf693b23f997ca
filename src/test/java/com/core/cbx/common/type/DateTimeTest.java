/*
 * Checks that DateTime formats with its own pattern letters and that parsing is strict: a pattern
 * must consume the whole text.
 */
package com.core.cbx.common.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DateTimeTest {

    @Test
    public void formatsWithTheJtaLogNamePattern() {
        DateTime time = new DateTime("2024-03-05 07:08:09.123456789");
        // The pattern keeps six fraction digits, so 123456789 nanoseconds become .123456. Rounding
        // would have given .123457, so the digits are truncated.
        assertEquals("20240305070809.123456", time.format("YYYYMMDDhhmmss.ffffff"));
    }

    @Test
    public void parsesTheWholeTextOnlyAndTruncatesToTheDay() {
        DateTime date = DateTime.parseToDateTime("05/03/2024", "dd/MM/yyyy");
        assertEquals(DateTime.forDateOnly(2024, 3, 5), date.truncate(DateTime.Unit.DAY));
        try {
            DateTime.parseToDateTime("05/03/2024 10:00", "dd/MM/yyyy");
            fail("trailing text must not parse");
        } catch (IllegalArgumentException expected) {
            // the converters then try the datetime format
        }
        // With the longer pattern the same text parses, and its 10:00 time makes it later than the
        // date parsed above with no time.
        assertTrue(DateTime.parseToDateTime("05/03/2024 10:00", "dd/MM/yyyy HH:mm").gt(date));
    }
}
