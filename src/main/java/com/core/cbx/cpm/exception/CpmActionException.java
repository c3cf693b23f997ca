package com.core.cbx.cpm.exception;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.List;

/**
 * A CPM document that cannot be made, with the validation errors that tell why.
 */
public class CpmActionException extends SystemException {
    private static final long serialVersionUID = 1L;
    private final List<ValidationError> validationErrors;

    public CpmActionException(String errorCode, String message, List<ValidationError> validationErrors) {
        super(errorCode, message);
        // The list is kept as given and may be null.
        this.validationErrors = validationErrors;
    }

    public List<ValidationError> getValidationErrors() {
        return validationErrors;
    }
}
