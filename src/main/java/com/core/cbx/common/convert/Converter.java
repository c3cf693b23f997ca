package com.core.cbx.common.convert;

/**
 * Converts a value of any type into T. Converters are shared, so they hold no state.
 */
public interface Converter<T> {

    /**
     * Null gives null; a value that cannot be converted throws a RuntimeException.
     */
    T doConvert(Object value);

    /**
     * Gives the default when the value is null or cannot be converted.
     */
    default T doConvert(Object value, T defaultValue) {
        // Checked first, so the one-argument doConvert never sees null here.
        if (value == null) {
            return defaultValue;
        }
        try {
            T result = doConvert(value);
            // A null result, as from blank text, also gives the default.
            return result == null ? defaultValue : result;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
