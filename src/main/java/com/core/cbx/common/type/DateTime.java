package com.core.cbx.common.type;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and time value in the style of date4j (format tokens such as YYYY-MM-DD hh:mm:ss.fff,
 * units that may be absent, as in a date only). The work is handed on to hirondelle.date4j.
 */
public final class DateTime implements Comparable<DateTime>, Serializable {
    /**
     * The only state is the date4j value, so instances serialize through it.
     */
    private static final long serialVersionUID = 1L;

    /** The units of a date and time, from the largest. */
    public enum Unit {
        /**
         * Each constant must match a hirondelle.date4j.DateTime.Unit name exactly, since truncate
         * maps them by name.
         */
        YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, NANOSECONDS
    }

    private final hirondelle.date4j.DateTime value;

    /**
     * Parses a date4j text such as "2024-01-31", "2024-01-31 10:20:30" or
     * "2024-01-31 10:20:30.123456789".
     */
    public DateTime(String text) {
        this(new hirondelle.date4j.DateTime(text));
    }

    /**
     * Every instance is built here, including the results of truncate and the day arithmetic.
     */
    private DateTime(hirondelle.date4j.DateTime value) {
        value.getYear(); // parses now, so a bad text fails here
        this.value = value;
    }

    public static DateTime now() {
        return new DateTime(hirondelle.date4j.DateTime.now(TimeZone.getDefault()));
    }

    public static DateTime forDateOnly(Integer year, Integer month, Integer day) {
        return new DateTime(hirondelle.date4j.DateTime.forDateOnly(year, month, day));
    }

    public static DateTime forInstant(long milliseconds, TimeZone timeZone) {
        return new DateTime(hirondelle.date4j.DateTime.forInstant(milliseconds, timeZone));
    }

    /**
     * Parses the whole text with a java.text.SimpleDateFormat pattern such as "dd/MM/yyyy", in
     * the default time zone; throws IllegalArgumentException when the text does not match.
     */
    public static DateTime parseToDateTime(String text, String javaFormat) {
        SimpleDateFormat format = new SimpleDateFormat(javaFormat);
        // Without this, "31/02/2024" would roll over to a day in March instead of failing.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // parse(String, ParsePosition) stops at the first character it cannot match and does not
        // fail on trailing text, so "01/02/2024x" would parse without the index check.
        if (date == null || position.getIndex() != text.length()) {
            throw new IllegalArgumentException("'" + text + "' does not match the format " + javaFormat);
        }
        // The instant is read back in the same default zone, so the fields equal the parsed
        // wall-clock values.
        return forInstant(date.getTime(), TimeZone.getDefault());
    }

    /**
     * Formats with date4j tokens: YYYY, MM, DD, hh, mm, ss, f to fffffffff; other text is kept.
     */
    public String format(String pattern) {
        return value.format(pattern);
    }

    public long getMilliseconds(TimeZone timeZone) {
        return value.getMilliseconds(timeZone);
    }

    public DateTime truncate(Unit unit) {
        // valueOf throws IllegalArgumentException if a constant of Unit has no date4j counterpart.
        return new DateTime(value.truncate(hirondelle.date4j.DateTime.Unit.valueOf(unit.name())));
    }

    public DateTime plusDays(Integer days) {
        return new DateTime(value.plusDays(days));
    }

    public DateTime minusDays(Integer days) {
        return new DateTime(value.minusDays(days));
    }

    public boolean lteq(DateTime other) {
        return value.lteq(other.value);
    }

    public boolean gt(DateTime other) {
        return value.gt(other.value);
    }

    @Override
    public int compareTo(DateTime other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DateTime && value.equals(((DateTime) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
