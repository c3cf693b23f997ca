package com.core.cbx.view.entity;

/**
 * A field of the advanced search: its operator and value, or the two ends of a range. The type is
 * the data type of the field's expression.
 */
public class AdvancedSearchField {
    /**
     * The field id and type are fixed at construction; the operator and values are set afterwards.
     */
    private final String fieldId;
    private final int type;
    /**
     * Zero until setOperator is called; the value and the from/to pair stay null until set.
     */
    private int operator;
    private String value;
    private String fromValue;
    private String toValue;

    public AdvancedSearchField(String fieldId, int type) {
        this.fieldId = fieldId;
        this.type = type;
    }

    public String getFieldId() {
        return fieldId;
    }

    public int getType() {
        return type;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFromValue() {
        return fromValue;
    }

    public void setFromValue(String fromValue) {
        this.fromValue = fromValue;
    }

    public String getToValue() {
        return toValue;
    }

    public void setToValue(String toValue) {
        this.toValue = toValue;
    }
}
