package com.core.cbx.validation.validator;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.Map;

/**
 * Checks one field of one record. ValidationModel makes one by its class name (a public no-arg
 * constructor) for each rule, sets the field, and calls validate for each record that holds it.
 */
public interface Validator {

    /**
     * Set to the record being checked before each validate call; MandatoryValidator treats a null
     * record as a missing value.
     */
    void setCurrentEntity(DynamicEntity currentEntity);

    void setFieldId(String fieldId);

    void setEntityName(String entityName);

    /** The path from the main entity, with its name first, e.g. "Order.lines.qty". */
    void setFieldPath(String fieldPath);

    /**
     * The top-level record that the field path starts from.
     */
    void setMainEntity(DynamicEntity mainEntity);

    void setParentEntity(DynamicEntity parentEntity);

    void setParameters(Map<String, Object> parameters);

    /**
     * The error of the field, or null when it is valid.
     */
    ValidationError validate() throws ValidationException;
}
