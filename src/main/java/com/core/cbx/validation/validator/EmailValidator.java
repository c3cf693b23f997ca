/*
 * Checks that a String field of the current entity holds one or more comma-separated email
 * addresses, and builds an error through the inherited error builder when it does not. validate
 * first requires a field definition in the latest entity version, then reads the value from
 * currentEntity and tests only non-empty String values against REGEX_EXPRESSION; every other case
 * passes. A SystemException from the definition lookup is rethrown as a ValidationException.
 */
package com.core.cbx.validation.validator;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Validator for email address. Valid characters for email address includes:
 * [A-Z], [a-z], [0-9], [.], [-], [_] and [@].
 */
public class EmailValidator extends AbstractValidator {

	/** Error ID for this validator. */
	public static final String ERROR_ID = "08010016";
	
	/** Error message for this validator. */
	public static final String ERROR_MESSAGE = "Valid characters for email address include [A-Z], [a-z], [0-9], [.], [-], [_] and [@].";

	public static final String REGEX_EXPRESSION = "(([_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*(\\.[A-Za-z]{2,}))(\\s*,\\s*|\\s*$))*";
	
    private static final CNTLogger LOGGER = LogFactory.getLogger(EmailValidator.class);
	
	/** Constructor. */
	public EmailValidator() {

	}

	public ValidationError validate() throws ValidationException {
		// Cleared first so that a reused validator does not return the previous run's error.
		this.validationError = null;
		
		boolean result = true;
		this.errorId = ERROR_ID;
		
		try {
			LOGGER.debug("Regex checking for " + this.entityName + "." + this.fieldId);
			
			Integer entityVersion = EntityDefManager.getLatestEntityVersion(this.entityName);
			FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(this.entityName, entityVersion, this.fieldId);
			// Without a definition the value is not checked and validate returns null.
			if (fieldDef == null) {
				LOGGER.debug("Field definition not found");
			}
			else {	
				if (this.currentEntity != null && StringUtils.isNotEmpty(this.fieldId)) {
					// Read from entity itself
					Object fieldObj = this.currentEntity.get(this.fieldId);					
					this.fieldData = fieldObj;

					if (fieldData instanceof String) {
						if (StringUtils.isNotEmpty((String) fieldData) && 
								!Pattern.matches(REGEX_EXPRESSION, (String) fieldData)) {
							LOGGER.debug("'" + fieldObj + "'" + "does not match regex [" + REGEX_EXPRESSION + "] expression");
							result = false;
						}
					}
				}
			}

			if (!result) {
				// Error found, build validation error
				this.buildValidationError();
			}
		} catch(SystemException e) {			
			throw new ValidationException("000001", "validate()", e);
		}

		return this.validationError;
	}

	@Override
	protected String getErrorMessage() {
		return ERROR_MESSAGE;
	}

}
