/*
 * Base for validators. The setters receive the field, its entity, parent and main records, and the
 * parameters. errorId, which this class never assigns, must be set before buildValidationError
 * runs, or the error carries a null id. buildValidationError keeps only the location parameters,
 * asks the subclass for its message, and leaves the result in validationError.
 */
package com.core.cbx.validation.validator;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.validation.entity.ValidationError;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds what ValidationModel sets, and builds the error of the field.
 */
public abstract class AbstractValidator implements Validator {
    /**
     * Only these keys are copied into an error; every other parameter stays with the validator.
     */
    private static final String[] ERROR_PARAMETERS = {"LABEL", "LABEL_ID", "LABEL_FIELD_ID", "GRID_ID"};

    protected String errorId;
    protected ValidationError validationError;
    protected String entityName;
    protected String fieldId;
    protected String fieldPath;
    protected DynamicEntity currentEntity;
    protected DynamicEntity parentEntity;
    protected DynamicEntity mainEntity;
    protected Object fieldData;
    /**
     * Starts as an empty map, so buildValidationError works even when setParameters is never
     * called.
     */
    protected Map<String, Object> parameters = new HashMap<String, Object>();

    @Override
    public void setCurrentEntity(DynamicEntity currentEntity) {
        this.currentEntity = currentEntity;
    }

    @Override
    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    @Override
    public void setMainEntity(DynamicEntity mainEntity) {
        this.mainEntity = mainEntity;
    }

    @Override
    public void setParentEntity(DynamicEntity parentEntity) {
        this.parentEntity = parentEntity;
    }

    @Override
    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    /**
     * Sets validationError to the error of errorId for the current field.
     */
    protected void buildValidationError() {
        Map<String, Object> errorParameters = new HashMap<String, Object>();
        for (String key : ERROR_PARAMETERS) {
            // A key that is absent or mapped to null is left out, so {LABEL: "Name", GRID_ID:
            // null, MIN: 1} gives {LABEL: "Name"}.
            if (parameters.get(key) != null) {
                errorParameters.put(key, parameters.get(key));
            }
        }
        // A fresh map is built on each call, so the error keeps its parameters even if the
        // validator's own map changes afterwards.
        validationError = new ValidationError(errorId, getErrorMessage(), entityName, fieldId, fieldPath,
                errorParameters);
    }

    protected abstract String getErrorMessage();
}
