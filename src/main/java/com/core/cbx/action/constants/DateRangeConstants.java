package com.core.cbx.action.constants;

/**
 * The type Date range constants.
 */
public final class DateRangeConstants {

    /**
     * The constant DATE_RANGE_ANYTIME.
     */
    public static final String DATE_RANGE_ANYTIME = "ANYTIME";

    /**
     * Private constructor so this constants holder is never instantiated.
     */
    private DateRangeConstants() {

    }
}
