package com.core.cbx.data.search.entity;

import com.core.cbx.common.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Compares a field (the left operand) with the right operands. The type is the operator (for
 * example 11 equal, 17 text search, 19 and 20 with two operands, 28 and 29 with none); the data
 * type is 1 number, 2 text, 3 date.
 */
public class Expression extends NonTerminatingNode {
    private Operand leftOperand;
    /**
     * Starts empty, so getRightOperand and getFieldValues work before any right operand is set.
     */
    private LinkedList<Operand> rightOperands = new LinkedList<>();
    private int dataType;
    private String dataFormat;

    public Expression(int operatorType, int dataType) {
        super(UUIDGenerator.getUUID(), operatorType);
        this.dataType = dataType;
    }

    /**
     * The right operand is a static value when written by toStaticOperandStr, else a field id.
     */
    public Expression(String fieldId, String rightOperandStr, int operatorType, int dataType) {
        this(operatorType, dataType);
        leftOperand = new Operand(fieldId);
        if (rightOperandStr != null) {
            // Only a value wrapped in single quotes and at least two characters long is static;
            // e.g. 'it''s' gives it's. A lone quote is taken as a field id.
            if (rightOperandStr.length() > 1 && rightOperandStr.startsWith("'") && rightOperandStr.endsWith("'")) {
                String value = rightOperandStr.substring(1, rightOperandStr.length() - 1).replace("''", "'");
                setRightOperand(new Operand(Operand.STATIC, value));
            } else {
                setRightOperand(new Operand(rightOperandStr));
            }
        }
    }

    /**
     * The value quoted as a static operand: 'value', with quotes doubled.
     */
    public static String toStaticOperandStr(String value) {
        // E.g. it's becomes 'it''s', which the constructor reads back as it's. A null value
        // throws.
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * The left operand's field with the value of the right operand (a list of them when there
     * are more, null when there is none).
     */
    @Override
    public Map<String, Object> getFieldValues() {
        // Values from the child list come first; the left operand's entry is put last and replaces
        // an equal key.
        Map<String, Object> values = super.getFieldValues();
        List<String> rightValues = new ArrayList<>();
        for (Operand operand : rightOperands) {
            rightValues.add(operand.getValue());
        }
        if (leftOperand != null) {
            values.put(leftOperand.getValue(), rightValues.size() > 1 ? rightValues
                    : rightValues.isEmpty() ? null : rightValues.get(0));
        }
        return values;
    }

    public Operand getLeftOperand() {
        return leftOperand;
    }

    public void setLeftOperand(Operand leftOperand) {
        this.leftOperand = leftOperand;
    }

    /**
     * The first right operand, or null.
     */
    public Operand getRightOperand() {
        return rightOperands.peekFirst();
    }

    public void setRightOperand(Operand rightOperand) {
        // A fresh list, so a list given earlier to setRightOperands is left unchanged.
        rightOperands = new LinkedList<>();
        rightOperands.add(rightOperand);
    }

    public LinkedList<Operand> getRightOperands() {
        return rightOperands;
    }

    public void setRightOperands(LinkedList<Operand> rightOperands) {
        // The list is kept, not copied; later changes to it show in this expression.
        this.rightOperands = rightOperands;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }
}
