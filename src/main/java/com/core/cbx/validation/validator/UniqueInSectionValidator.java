package com.core.cbx.validation.validator;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Validates uniqueness of field value in the specified section. Parameter 
 * "FIELD_GROUP" needs to be specified indicating the fields group to check. If 
 * it is not specified, the current fieldID will be treated as parameter 
 * value. Multiple field IDs separated by commas (,) allows to check multiple 
 * field values. Example:
 * User name [customer.userInfo.name]
 * Phone number [customer.userInfo.phone]
 * 
 * Only a single field need to be indicated for uniqueness checking, such as 
 * "customer.userInfo.name". Multiple fields allows concatenated checking such 
 * as "customer.userInfo.name,customer.userInfo.phone". The example parameter 
 * will check if both user name and phone number are non-repetitive.
 */
public class UniqueInSectionValidator extends AbstractValidator {

	/** Parameter ID for field group. */
	public static final String PARAM_FIELD_GROUP = "FIELD_GROUP";
	
	/** Error ID for this validator. */
	public static final String ERROR_ID = "08010003";
	
	/** Error message for this validator. */
	public static final String ERROR_MESSAGE = "Field value already exists in section";
	
    private static final CNTLogger LOGGER = LogFactory.getLogger(UniqueInSectionValidator.class);
	
	/** Constructor. */
	public UniqueInSectionValidator() {

	}

	public ValidationError validate() throws ValidationException {
		this.errorId = ERROR_ID;
		this.validationError = null;
		boolean result = true;

		LOGGER.debug("Uniqueness checking (in section) for " + this.entityName + "." + this.fieldId);
		
		// Both entities are needed because siblings are read from the parent and compared against
		// the current row; when either is missing, the check passes.
		if (this.parentEntity != null && this.currentEntity != null) {

			if (this.currentEntity != null && StringUtils.isNotEmpty(this.fieldId)) {
				this.fieldData = this.currentEntity.get(this.fieldId);
			}

			// A null current value always passes, so any number of rows may leave the field blank.
			if (this.fieldData != null) {
				// Find section id
				String sectionId = StringUtils.substringAfterLast(
						StringUtils.substringBeforeLast(this.fieldPath, "."), ".");
				
				LOGGER.debug("Section ID: " + sectionId);
				
				// Parameter - list of fields to check (concatenated)
				String[] fieldIds = null;

				String parameter = (String) this.parameters.get(PARAM_FIELD_GROUP);
				if (!StringUtils.isEmpty(parameter)) {
					// The IDs are not trimmed, so "a, b" looks up " b" with a leading space.
					fieldIds = parameter.split(",");
				}
				else {
					fieldIds = new String[1];
					fieldIds[0] = this.fieldId;
				}
				
				LOGGER.debug("Field group to check: " + Arrays.toString(fieldIds));

				// Only the current field is tested for null above; the other fields in the group
				// may be null, and two rows with matching nulls count as duplicates.
				result = this.isFieldGroupUnique(fieldIds, sectionId);	
			}
			else {
				LOGGER.debug("Current value is empty");
			}
		}
		else {
			LOGGER.debug("parentEntity is null? " + (this.parentEntity == null));
			LOGGER.debug("currentEntity is null? " + (this.currentEntity == null));
		}
		
		LOGGER.debug("Validation result: " + result);
		
		if (!result) {
			// Error found, build validation error
			this.buildValidationError();
		}
		
		return this.validationError;
	}

	@Override
	protected String getErrorMessage() {
		return ERROR_MESSAGE;
	}

	/**
	 * Check uniqueness of field group.
	 * @param fieldIds string array of field IDs to check
	 * @param sectionId ID of section
	 * @return true if the fields are unique in the section
	 */
	private boolean isFieldGroupUnique(String[] fieldIds, String sectionId) {
		// With no section or no sibling rows there is nothing to clash with, so the value counts
		// as unique.
		if (StringUtils.isEmpty(sectionId)) {
			return true;
		}
		
		Collection<DynamicEntity> entities = this.getEntityCollection(sectionId);
		
		if (CollectionUtils.isEmpty(entities)) {
			return true;
		}
		
		// Current value to check
		Object[] currentValue = new Object[fieldIds.length];
		for (int i = 0; i < fieldIds.length; i++) {
			currentValue[i] = this.currentEntity.get(fieldIds[i]);
		}

		// Find other array with the same value
		Object[] value;

		for (DynamicEntity entity: entities) {
			// Rows marked deleted are skipped, and the current row is excluded by identity rather
			// than by equals.
			if (!entity.isDeletedEntity() && entity != this.currentEntity) {
				value = new Object[fieldIds.length];
				for (int i = 0; i < fieldIds.length; i++) {
					value[i] = entity.get(fieldIds[i]);
				}

				// A row is a duplicate only when every field in the group matches, e.g. same name
				// but different phone is still unique.
				if (isArrayEquals(currentValue, value)) {
					// Found repetitive
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Retrieve the entity collection on which uniqueness is to be checked.
	 * @param sectionId section to check
	 * @return entity collection
	 */
	protected Collection<DynamicEntity> getEntityCollection(String sectionId) {
		// This is protected so that subclasses can widen or narrow the set of rows compared.
		return parentEntity.getEntityCollection(sectionId);
	}

	private static boolean isArrayEquals(Object[] currentValue, Object[] value) {
		if (currentValue.length != value.length) {
			return false;
		}

		if (currentValue.length == value.length) {
			for (int i = 0; i < currentValue.length; i++) {
				// ObjectUtils.equals treats two nulls as equal.
				if (!ObjectUtils.equals(currentValue[i], value[i])) {
					return false;
				}
			}
		}
		
		return true;
	}
}
