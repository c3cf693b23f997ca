package com.core.cbx.validation.validator;

import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * Validator for a field that must have a value: not null, not blank text, not an empty list.
 */
public class MandatoryValidator extends AbstractValidator {

    /** Error ID for this validator. */
    public static final String ERROR_ID = "08010001";

    /** Error message for this validator. */
    public static final String ERROR_MESSAGE = "Field is mandatory";

    @Override
    public ValidationError validate() throws ValidationException {
        // Cleared on every call because one instance validates each record in turn; otherwise an
        // error from the previous record would be returned for a valid one.
        this.validationError = null;
        this.errorId = ERROR_ID;
        this.fieldData = currentEntity == null ? null : currentEntity.get(fieldId);
        // Only null, whitespace-only text and an empty Collection count as missing; a number 0 or
        // an empty map passes.
        if (fieldData == null || fieldData instanceof String && StringUtils.isBlank((String) fieldData)
                || fieldData instanceof Collection && ((Collection<?>) fieldData).isEmpty()) {
            buildValidationError();
        }
        return validationError;
    }

    @Override
    protected String getErrorMessage() {
        return ERROR_MESSAGE;
    }
}
