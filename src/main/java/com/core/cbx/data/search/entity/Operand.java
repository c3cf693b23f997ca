package com.core.cbx.data.search.entity;

/**
 * One side of an expression: a field id, or a value given in the search (static).
 */
public class Operand {
    public static final int FIELD = 0;
    public static final int STATIC = 40;

    /**
     * FIELD or STATIC; the value is a field id or the given value to match.
     */
    private final int type;
    private final String value;

    /**
     * An operand that names a field.
     */
    public Operand(String value) {
        this(FIELD, value);
    }

    public Operand(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
