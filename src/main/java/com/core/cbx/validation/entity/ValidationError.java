/*
 * Holds one validation failure, set once in the constructor and read through getters. toString
 * joins the error id, field path, message and parameters into one line.
 */
package com.core.cbx.validation.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * A rule that a field of a record breaks: the validator's error, the field, and the parameters
 * that tell the user where it is (LABEL, LABEL_ID, LABEL_FIELD_ID, GRID_ID).
 */
public class ValidationError implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String errorId;
    private final String errorMessage;
    private final String entityName;
    private final String fieldId;
    /**
     * Qualifies the field with its entity, as "Entity.fieldId" when CpmUtil builds it.
     */
    private final String fieldPath;
    /**
     * The map is stored as given, not copied, so later changes by whoever built it show through
     * getParameters.
     */
    private final Map<String, Object> parameters;

    public ValidationError(String errorId, String errorMessage, String entityName, String fieldId, String fieldPath,
            Map<String, Object> parameters) {
        this.errorId = errorId;
        this.errorMessage = errorMessage;
        this.entityName = entityName;
        this.fieldId = fieldId;
        this.fieldPath = fieldPath;
        this.parameters = parameters;
    }

    public String getErrorId() {
        return errorId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // For example, errorId "E1", path "Doc.status", message "required" and an empty map give
        // "E1 Doc.status: required {}".
        return errorId + " " + fieldPath + ": " + errorMessage + " " + parameters;
    }
}
