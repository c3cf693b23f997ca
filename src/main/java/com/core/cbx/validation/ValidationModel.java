package com.core.cbx.validation;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.security.DataSecurityUtil;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.condition.ConditionService;
import com.core.cbx.validation.entity.ValidationError;
import com.core.cbx.validation.validator.MandatoryValidator;
import com.core.cbx.validation.validator.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The ValidationModel class provides services to support record level data
 * validation.
 */
public final class ValidationModel {

	private static final CNTLogger LOGGER = LogFactory.getLogger(ValidationModel.class);

	/**
	 * Cache key for validation profile caching.
	 */
	private static final String CACHE_KEY_VALIDATION_CACHE = "validationCache";

	/**
	 * Condition type for matching against main entity.
	 */
	private static final long CONDITION_TYPE_MAIN = 0L;

	/**
	 * Condition type for matching against current entity.
	 */
	private static final long CONDITION_TYPE_CURRENT = 1L;

	/**
	 * Condition type for matching against parent entity.
	 */
	private static final long CONDITION_TYPE_PARENT = 2L;

	/**
	 * Private constructor to restrict instantiation
	 */
	private ValidationModel() {
	}

	/**
	 * <p>
	 * This method will load validation profile for the given entity,
	 * <code>DynamicEntity</code> from cache(or DB if not found in cache) and
	 * perform real validation at record level. Finally, the validation errors
	 * will be recorded into the given collection variable (please note that
	 * only when there's validation error).
	 * </p>
	 * <p>
	 * <b>Pre-condition: </b> none.
	 * </p>
	 * <p>
	 * <b>Post-condition: </b> validation errors will be generated if any based
	 * on the given data and associated validation profile.
	 * </p>
	 * 
	 * @param entity
	 *            The entity to be validated; if null, validation passes.
	 * @param errors
	 *            The variable to hold the generated validation errors, can be
	 *            null.
	 * @param context
	 *            The variable to hold addtional data as context, can be null.
	 * @return true only when all validation passed, false otherwise
	 * @throws ValidationException
	 */
	public static boolean validate(DynamicEntity entity, List<ValidationError> errors, Map<String, Object> context)
			throws ValidationException {
		try {
			if (entity == null) {
				LOGGER.info("The entity to be validated is NULL. Return true");
				return true;
			}
			// A caller's list is appended to rather than cleared, so errors already in it count
			// toward maxError and make this call return false.
			List<ValidationError> inErrors = errors;
			if (inErrors == null) {
				inErrors = new ArrayList<ValidationError>();
			}
			Map<String, Object> inContext = context;
			if (inContext == null) {
				inContext = new HashMap<String, Object>();
			}
			// resolve DVP
			DynamicEntity dvp = resolveValidationProfile(entity, inContext);
			if (dvp == null) {
				LOGGER.info("No matched data validation rule defined, no validation needed, return true");
				return true;
			}

			Collection<DynamicEntity> dvrs = dvp.getEntityCollection("validationRules");

			// get validatable fields according to ACL
			List<String> deniedFields = DataSecurityUtil.getDeniedFields(entity.getEntityName(),
					entity.getEntityVersion());

			// handle DVP settings
			Long maxError = (Long) dvp.get("maxError");
			if (maxError == null) {
				// Without maxError, zero is used, meaning no limit.
				maxError = new Long(0L);
			}
			boolean consolidateError = BooleanUtils.isTrue((Boolean) dvp.get("consolidateError"));

			// perform real validation
			DYNAMIC_ENTITY_LOOP: for (DynamicEntity dvr : dvrs) {
				if (!dvr.getBoolean("enabled", Boolean.FALSE)) {
					continue;
				}

				performValidationRule(entity, dvr, inErrors, deniedFields, inContext, consolidateError, maxError);
				// check if reach the max errors
				if (maxError > 0 && inErrors.size() >= maxError) {
					LOGGER.debug("Validation error reaches the max error count: " + inErrors.size());
					break DYNAMIC_ENTITY_LOOP;
				}
			}

			LOGGER.debug("Validation error size: " + inErrors.size());
			return (inErrors.size() == 0);
		} catch (SystemException e) {
			throw new ValidationException("000001", "resolveValidationProfile()", e);
		}
	}

	/**
	 * This method will find data validation rules against the given data record.
	 * 
	 * @param entity
	 *            The <code>DynamicEntity</code> object to be valdiated
	 * @param context
	 *            context data that may be used to find/check the data
	 *            validation rules
	 * @return DynamicEntity for data validation profile
	 * @throws ValidationException
	 *             thrown if any error met
	 */
	private static DynamicEntity resolveValidationProfile(DynamicEntity entity, final Map<String, Object> context)
			throws ValidationException {
		try {
			DynamicEntity result = null;

			// Profiles are looked up by the record's own domain, falling back to the user's
			// working domain when the record has none.
			String domainId = entity.getString("hubDomainId");
			if (StringUtils.isEmpty(domainId)) {
				domainId = AuthenticationUtil.getUserWorkingDomainId();
			}

			// find data validation profile from cache
			List<DynamicEntity> candidates = resolveValidationProfilesFromCache(domainId, entity.getEntityName(),
					entity.getEntityVersion());
			LOGGER.debug("DVP candidates size: " + candidates.size());

			if (CollectionUtils.isNotEmpty(candidates)) {
				String actionId = StringUtils.defaultString((String) context.get("actionId"));

				// check against defined conditions and action id
				CANDIDATE_LOOP: for (DynamicEntity e : candidates) {
					LOGGER.debug("Checking DVP candidate: " + e.getId());

					// A profile with no action configured never matches, even when the request
					// carries no actionId.
					boolean matched = false;
					// first check the action id match
					String dvpAction = (String) e.get("action");
					if (StringUtils.isNotEmpty(dvpAction)) {
						// Actions may be separated by commas or semicolons. Comparison is exact
						// and case-sensitive against the context's actionId, where a missing
						// actionId counts as "".
						List<String> dvpActions = Arrays.asList(StringUtils.split(dvpAction, ",;"));
						matched = (dvpActions.contains(actionId));
					}

					if (!matched) {
						LOGGER.debug("Action ID not match. Expected: " + actionId + ", actual: " + dvpAction);
						continue CANDIDATE_LOOP;
					}

					// check data match extra condition
					DynamicEntity condition = (DynamicEntity) e.get("condition");
					// The first candidate, in query order, that matches both action and condition
					// wins. Later candidates are not checked.
					matched = isEntityMatchedCondition(entity, condition);

					if (matched) {
						LOGGER.debug("Return matched DVP: " + e.getId());
						result = e;
						break CANDIDATE_LOOP;
					}
				}
			}

			return result;
		} catch (SystemException e) {
			throw new ValidationException("000001", "resolveValidationProfile()", e);
		}
	}

	/**
	 * Get validation profiles (a list of <code>DynamicEntity</code>) from
	 * cache based on given parameters. If can not find from cache, fetch them
	 * from the database.
	 * 
	 * @param domainId
	 *            domain ID
	 * @param entityName
	 *            entity name
	 * @param entityVer
	 *            entity version
	 * @return the cached <code>DynamicEntity</code>
	 * @throws ValidationException
	 *             if any error met
	 */
	@SuppressWarnings("unchecked")
	public static List<DynamicEntity> resolveValidationProfilesFromCache(String domainId, String entityName,
			int entityVer) throws ValidationException {
		try {
			// find val profiles from cache
			String cacheKey = GenericCacheManager.getInstance().generateCacheKey(domainId, entityName, entityVer);
			List<DynamicEntity> candidates = (List<DynamicEntity>) GenericCacheManager.getInstance()
					.get(CACHE_KEY_VALIDATION_CACHE, cacheKey);

			// if not, query and refill cache
			if (candidates == null) {
				Criterion c = new Criterion("ValidationProfile");
				c.addRestriction(Restriction.eq("domainId", domainId));
				c.addRestriction(Restriction.eq("refEntityName", entityName));
				c.addRestriction(Restriction.eq("refEntityVersion", entityVer));
				c.addRestriction(Restriction.eq("enabled", Boolean.TRUE));

				candidates = DynamicEntityModel.findEntities(c, true);

				// add custom field validation rule if the entity has custom
				// fields
				if (CollectionUtils.isNotEmpty(candidates)) {
					DynamicEntity customFieldVR = resolveCustomFieldValidationRule(domainId, entityName, entityVer);
					for (DynamicEntity e : candidates) {
						Collection<DynamicEntity> dvrs = e.getEntityCollection("validationRules");
						if (dvrs == null) {
							dvrs = new ArrayList<DynamicEntity>();
							e.putValue("validationRules", dvrs);
						}
						// add custom field validation rules if not ignored
						if (!e.getBoolean("ignoreCustomField", Boolean.FALSE)) {
							dvrs.add(customFieldVR);
						}
					}
				}

				// refill cache
				GenericCacheManager.getInstance().put(CACHE_KEY_VALIDATION_CACHE, cacheKey, candidates);
			}

			return candidates;
		} catch (Exception e) {
			throw new ValidationException("000001", "resolveValidationProfilesFromCache()", e);
		}
	}

	/**
	 * Build an anonymous validation rule for custom fields. It is a built-in
	 * rule which validate custom fields' mandatory check.
	 * 
	 * @param domainId
	 *            The domain ID to resolve the custom fields to validate
	 * @param entityName
	 *            The entity name to resolve the custom fields to validate
	 * @param entityVer
	 *            The entity version used to look up the field definitions
	 * 
	 * @return <code>DynamicEntity</code> representing a built in validation rule
	 *         for custom fields
	 * @throws ValidationException
	 */
	private static DynamicEntity resolveCustomFieldValidationRule(String domainId, String entityName, int entityVer)
			throws ValidationException {
		try {
			DynamicEntity rule = DynamicEntityModel.createDynamicEntity("ValidationRule");
			rule.putValue("ruleType", "CustomFieldMandatoryValidator");
			rule.putValue("validatorClassName", MandatoryValidator.class.getName());
			rule.putValue("enabled", Boolean.TRUE);

			// find active custom fields to validate for the given entity name
			Criterion c = new Criterion("CustFieldDef");
			c.addRestriction(Restriction.eq("domainId", domainId));
			c.addRestriction(Restriction.eq("module", EntityDefManager.getModuleCodeByEntityName(entityName)));
			c.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));

			List<DynamicEntity> custFieldDefs = DynamicEntityModel.findEntities(c, Boolean.TRUE);
			List<DynamicEntity> dvrFields = new ArrayList<DynamicEntity>();
			for (DynamicEntity custFieldDef : custFieldDefs) {
				Collection<DynamicEntity> defItems = custFieldDef
						.getEntityCollection("custFieldDefItem");
				DynamicEntity dvrField;
				for (DynamicEntity defItem : defItems) {
					if (defItem.getBoolean("mandatory", Boolean.FALSE)
							&& defItem.getBoolean("enabled", Boolean.FALSE)) {

						dvrField = DynamicEntityModel.createDynamicEntity("ValidationField");
						String applyEntityName = custFieldDef.getString("applyToEntity");
						String applyFieldId = defItem.getString("fieldId");
						dvrField.putValue("refEntityName", applyEntityName);
						dvrField.put("fieldId", applyFieldId);
						dvrField.put("enabled", Boolean.TRUE);

						FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(applyEntityName,
								Integer.valueOf(entityVer), applyFieldId);
						List<DynamicEntity> params = new ArrayList<DynamicEntity>();
						// Without a field definition, the field gets no fieldPath, and
						// performValidationRule skips it.
						if (fieldDef != null) {
							dvrField.putValue("fieldPath", fieldDef.getFieldPath());
							String gridId = buildGridId(fieldDef);
							if (StringUtils.isNotEmpty(gridId)) {
								params.add(createValidationParam("GRID_ID", gridId));
							}
						}
						params.add(createValidationParam("LABEL_FIELD_ID", applyFieldId));
						String label = defItem.getString("fieldLabel");
						if (StringUtils.isNotBlank(label)) {
							// Labels starting with "lbl." are passed as a label key. Any other
							// non-blank label is passed as literal text.
							if (StringUtils.startsWith(label, "lbl.")) {
								params.add(createValidationParam("LABEL_ID", label));
							} else {
								params.add(createValidationParam("LABEL", label));
							}
						}
						dvrField.putValue("fieldParameters", params);

						dvrFields.add(dvrField);
					}
				}
			}

			if (dvrFields.size() > 0) {
				rule.putValue("validationFields", dvrFields);
			}
			LOGGER.debug("The builded validation rule for custom fields: " + rule);
			return rule;
		} catch (Exception e) {
			throw new ValidationException("000001", "resolveCustomFieldValidationRules()", e);
		}
	}

	/**
	 * Build the grid id based on the given field definition.
	 * 
	 * @param fieldDef
	 *            The <code>FieldDefinition</code> object.
	 * @return The grid ID, or empty if it is an ordinary field.
	 */
	private static String buildGridId(FieldDefinition fieldDef) {
		String fieldPath = fieldDef.getFieldPath();
		String[] paths = StringUtils.split(fieldPath, ".");
		String gridId = "";
		// Only paths of three or more segments have a grid. The grid is the second-to-last
		// segment, so "Entity.lines.qty" gives "lines", and a two-segment path gives "".
		if (paths.length > 2) {
			gridId = paths[paths.length - 2];
		}

		return gridId;
	}

	/**
	 * Create an internal dynamic entity for validation parameter.
	 * 
	 * @param paramKey
	 *            The parmameter key
	 * @param paramValue
	 *            The parameter value
	 * @return The <code>DynamicEntity</code> representing the parameter
	 * @throws DataException
	 *             if any system error occurs
	 */
	private static DynamicEntity createValidationParam(String paramKey, String paramValue) throws DataException {
		DynamicEntity param = DynamicEntityModel.createDynamicEntity("ValidationFieldParam");
		param.putValue("paramKey", paramKey);
		param.putValue("paramValue", paramValue);

		return param;
	}

	/**
	 * Perform the real validation for the given data against the specific data
	 * validation rule. The generated validation errors (if any) will be
	 * recorded in the provided <code>List&lt;ValidationError&gt;</code>
	 * variable.
	 * 
	 * @param entity
	 *            The entity to be validated
	 * @param dvr
	 *            The data validation rule
	 * @param errors
	 *            The collection variable to hold the generated
	 *            <code>ValidationError</code>
	 * @param deniedFields
	 *            The denied fields in list
	 * @param context
	 *            The context variable to hold extra data
	 * @param consolidateError
	 *            true if need consolidate the validation errors.
	 * @param maxError
	 *            The max error count. Once this number error count is reached,
	 *            the validation process will exit immediately.
	 * @throws ValidationException
	 *             if there's any error occurs
	 */
	private static void performValidationRule(DynamicEntity entity, DynamicEntity dvr, List<ValidationError> errors,
			List<String> deniedFields, Map<String, Object> context, boolean consolidateError, long maxError)
			throws ValidationException {
		// check if the DVR is enabled and matched condition
		if (!isDVRValid(entity, dvr)) {
			// skip if not matched
			LOGGER.info("DVR is not enabled or matched defined condtion: " + dvr.getId());
			return;
		}

		// create target validator
		String className = (String) dvr.get("validatorClassName");
		if (StringUtils.isEmpty(className)) {
			LOGGER.debug("Empty validator implementation, ignore DVR");
			return;
		}

		Validator validator = null;
		try {
			// A new validator instance is created for each rule run, so the class needs a public
			// no-argument constructor.
			Class<Validator> validatorClass = (Class<Validator>) ClassUtils.getClass(className);
			validator = validatorClass.newInstance();
		} catch (Exception e) {
			throw new ValidationException("000001", "Can not create validator instance", e);
		}

		LOGGER.debug("To perform DVR: " + dvr.get("ruleType") + ", id: " + dvr.getId());

		try {
			Collection<DynamicEntity> dvrFields = dvr
					.getEntityCollection("validationFields");
			// A rule without fields performs no validation, including the custom-field rule when
			// no mandatory, enabled custom fields exist.
			if (dvrFields == null || dvrFields.size() == 0) {
				return;
			}

			for (DynamicEntity dvrField : dvrFields) {
				if (!dvrField.getBoolean("enabled", Boolean.FALSE)) {
					// skip the disabled vr fields
					continue;
				}

				DynamicEntity condition = dvrField.getEntity("condition");
				String fieldId = (String) dvrField.get("fieldId");

				String fieldPath = (String) dvrField.get("fieldPath");
				LOGGER.debug("To validate field path: " + fieldPath);

				if (StringUtils.isEmpty(fieldPath)) {
					LOGGER.debug("Empty field path.");
					continue;
				}

				// Drops the leading entity segment so the path matches the form used by the
				// denied-field list and by path navigation, e.g. "Entity.lines.qty" becomes
				// "lines.qty". A path with no dot becomes empty and is checked against the denied
				// list as such.
				String trimmedPath = StringUtils.substringAfter(fieldPath, ".");
				if (deniedFields.contains(trimmedPath)) {
					// checking ACL
					LOGGER.debug("Field path is denied by data ACL: " + fieldPath);
					continue;
				}

				Map<String, Object> parameters = resolveValidationParams(dvrField, context);

				// A missing conditionType defaults to 0, which tests the condition against the
				// main entity.
				long conditionType = dvrField.getLong("conditionType", Long.valueOf(0));

				// stop once the error limit is reached or errors are consolidated
				if (!validate(entity, errors, consolidateError, maxError, validator, fieldId, fieldPath, trimmedPath,
						parameters, conditionType, condition)) {
					return;
				}
			}
		} catch (SystemException e) {
			throw new ValidationException("000001", "resolveValidationProfile()", e);
		}
	}

	/**
	 * Perform the validation of a field, matching the main entity without any
	 * condition.
	 * 
	 * @param entity
	 *            The entity to be validated
	 * @param errors
	 *            The collection variable to hold the generated
	 *            <code>ValidationError</code>
	 * @param consolidateError
	 *            true if need consolidate the validation errors.
	 * @param maxError
	 *            The max error count. Once this number error count is reached,
	 *            the validation process will exit immediately.
	 * @param validator
	 *            The implemented <code>Validator</code> based on defined rule
	 *            type.
	 * @param fieldId
	 *            The field ID associated with the DVR
	 * @param fieldPath
	 *            The field path to be validated
	 * @param trimmedPath
	 *            The field path without its leading entity segment
	 * @param parameters
	 *            The parameters for validation
	 * @return false if validation should stop (errors consolidated or the max
	 *         error count reached), true otherwise
	 * 
	 * @throws ValidationException
	 *             if any error occurs
	 */
	public static boolean validate(DynamicEntity entity, List<ValidationError> errors, boolean consolidateError,
			long maxError, Validator validator, String fieldId, String fieldPath, String trimmedPath,
			Map<String, Object> parameters) throws ValidationException {
		return validate(entity, errors, consolidateError, maxError, validator, fieldId, fieldPath, trimmedPath,
				parameters, CONDITION_TYPE_MAIN, null);
	}

	/**
	 * Perform the validation of a field against the given condition.
	 * 
	 * @param entity
	 *            The entity to be validated
	 * @param errors
	 *            The collection variable to hold the generated
	 *            <code>ValidationError</code>
	 * @param consolidateError
	 *            true if need consolidate the validation errors.
	 * @param maxError
	 *            The max error count. Once this number error count is reached,
	 *            the validation process will exit immediately.
	 * @param validator
	 *            The implemented <code>Validator</code> based on defined rule
	 *            type.
	 * @param fieldId
	 *            The field ID associated with the DVR
	 * @param fieldPath
	 *            The field path to be validated
	 * @param trimmedPath
	 *            The field path without its leading entity segment
	 * @param parameters
	 *            The parameters for validation
	 * @param conditionType
	 *            The type of condition to match against
	 * @param condition
	 *            The condition entity to be checked
	 * @return false if validation should stop (errors consolidated or the max
	 *         error count reached), true otherwise
	 * 
	 * @throws ValidationException
	 *             if any error occurs
	 */
	public static boolean validate(DynamicEntity entity, List<ValidationError> errors, boolean consolidateError,
			long maxError, Validator validator, String fieldId, String fieldPath, String trimmedPath,
			Map<String, Object> parameters, long conditionType, DynamicEntity condition) throws ValidationException {

		String curEntityName = resolveCurrentEntityName(entity.getEntityName(), trimmedPath);

		String[] paths = StringUtils.split(trimmedPath, ".");

		// find the parent entity and validate the field data
		if (paths.length == 2) {
			Object first = entity.get(paths[paths.length - 2]);

			if (first instanceof DynamicEntity) {
				DynamicEntity curEntity = (DynamicEntity) first;

				ValidationError error = validateField(validator, fieldId, fieldPath, curEntityName, errors, curEntity,
						entity, entity, parameters, conditionType, condition);
				// check if reach max errors
				if ((consolidateError && error != null) || (maxError > 0 && errors.size() >= maxError)) {
					return false;
				}
			} else if (first instanceof Collection) {
				for (DynamicEntity child : (Collection<DynamicEntity>) first) {

					ValidationError error = validateField(validator, fieldId, fieldPath, curEntityName, errors, child,
							entity, entity, parameters, conditionType, condition);
					// check if reach max errors
					if ((consolidateError && error != null) || (maxError > 0 && errors.size() >= maxError)) {
						return false;
					}
				}
			}
		} else if (paths.length == 1) {
			// check main entity fields
			ValidationError error = validateField(validator, fieldId, fieldPath, curEntityName, errors, entity, null,
					entity, parameters, conditionType, condition);
			// check if reach max errors
			if ((consolidateError && error != null) || (maxError > 0 && errors.size() >= maxError)) {
				return false;
			}
		} else {
			// multiple levels
			List<DynamicEntity> parents = findParentEntitiesByPath(entity, trimmedPath);
			if (CollectionUtils.isNotEmpty(parents)) {
				for (DynamicEntity parent : parents) {
					Object first = parent.get(paths[paths.length - 2]);

					if (first instanceof DynamicEntity) {
						DynamicEntity child = (DynamicEntity) first;

						ValidationError error = validateField(validator, fieldId, fieldPath, curEntityName, errors, child,
								parent, entity, parameters, conditionType, condition);
						// check if reach max errors
						if ((consolidateError && error != null) || (maxError > 0 && errors.size() >= maxError)) {
							return false;
						}
					} else if (first instanceof Collection) {
						for (DynamicEntity child : (Collection<DynamicEntity>) first) {
							ValidationError error = validateField(validator, fieldId, fieldPath, curEntityName, errors,
									child, parent, entity, parameters, conditionType, condition);
							// check if reach max errors
							if ((consolidateError && error != null) || (maxError > 0 && errors.size() >= maxError)) {
								return false;
							}
						}
					}
				}
			}
		}

		return true;

	}

	/**
	 * Resolve the validation parameters from DVR field specific parameters and
	 * context data.
	 * 
	 * @param field
	 *            The field for which the parameters to be extracted
	 * @param context
	 *            The context to contain the parameters at runtime
	 * @return the map of parameters resolved
	 */
	private static Map<String, Object> resolveValidationParams(DynamicEntity field, Map<String, Object> context) {
		Map<String, Object> parameters = new HashMap<String, Object>();

		List<DynamicEntity> fieldParams = (List<DynamicEntity>) field.get("fieldParameters");
		if (CollectionUtils.isNotEmpty(fieldParams)) {
			for (DynamicEntity param : fieldParams) {
				parameters.put((String) param.get("paramKey"), param.get("paramValue"));
			}
		}

		// Context entries are added last, so a context key overrides a field parameter with the
		// same key.
		parameters.putAll(context);
		return parameters;
	}

	/**
	 * Resolve the current entity name based on the given field path. This is to
	 * update/caculate the entity name based on expected field path.
	 * 
	 * @param parentEntityName
	 *            The entity name of the parent
	 * @param fieldPath
	 *            The field path whose entity name to be resolved with parent
	 *            entity name as the reference
	 * @return The resolved entity name for the field denoted by field path
	 * @throws ValidationException
	 *             if any unexpected error occurs
	 */
	private static String resolveCurrentEntityName(String parentEntityName, String fieldPath) throws ValidationException {
		try {
			String entityName = parentEntityName;

			String[] paths = StringUtils.split(fieldPath, ".");
			// Each segment except the last is a reference field. The entity name follows that
			// field's lookup target, using the latest definition version, and recurses on the rest
			// of the path. If a field definition is missing, the previous name is kept.
			if (paths.length > 1) {
				Integer entityVer = EntityDefManager.getLatestEntityVersion(entityName);
				FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(entityName, entityVer, paths[0]);
				if (fieldDef != null) {
					entityName = fieldDef.getEntityLookup();
				}

				if (paths.length > 2) {
					entityName = resolveCurrentEntityName(entityName, StringUtils.substringAfter(fieldPath, "."));
				}
			}

			return entityName;
		} catch (SystemException e) {
			throw new ValidationException("000001", "resolveCurrentEntityName()", e);
		}
	}

	/**
	 * Validate the field of the given entity by the specified validator.
	 * 
	 * @param validator
	 *            The validator to be invoked to validate the field
	 * @param fieldId
	 *            The field Id for validation
	 * @param fieldPath
	 *            The field path containing the parent path
	 * @param entityName
	 *            The entity name of the current entity to be validated
	 * @param errors
	 *            The container for the found validation errors
	 * @param currentEntity
	 *            The current entity to be validated
	 * @param parentEntity
	 *            The parent entity of the current entity
	 * @param mainEntity
	 *            The main entity currently being validated
	 * @param parameters
	 *            The extra parameters for validation
	 * @param conditionType
	 *            The type of condition to match against
	 * @param condition
	 *            The condition entity to be checked
	 * @throws ValidationException
	 *             if any error occurs
	 */
	private static ValidationError validateField(Validator validator, String fieldId, String fieldPath,
			String entityName, List<ValidationError> errors, DynamicEntity currentEntity, DynamicEntity parentEntity,
			DynamicEntity mainEntity, Map<String, Object> parameters, long conditionType, DynamicEntity condition)
			throws ValidationException {
		// skip deleted entities for validation
		if ((currentEntity != null && currentEntity.isDeletedEntity())
				|| (parentEntity != null && parentEntity.isDeletedEntity())
				|| (mainEntity != null && mainEntity.isDeletedEntity())) {
			return null;
		}

		// check the condition
		if (conditionType == CONDITION_TYPE_MAIN && !isEntityMatchedCondition(mainEntity, condition)) {
			return null;
		} else if (conditionType == CONDITION_TYPE_CURRENT && !isEntityMatchedCondition(currentEntity, condition)) {
			return null;
		} else if (conditionType == CONDITION_TYPE_PARENT && !isEntityMatchedCondition(parentEntity, condition)) {
			return null;
		}

		// perform validation
		validator.setCurrentEntity(currentEntity);
		validator.setFieldId(fieldId);
		validator.setEntityName(entityName);
		validator.setFieldPath(fieldPath);
		validator.setMainEntity(mainEntity);
		validator.setParentEntity(parentEntity);
		validator.setParameters(parameters);

		ValidationError result = validator.validate();
		if (result != null) {
			errors.add(result);
		}

		return result;
	}

	/**
	 * Find the all possible parent <code>DynamicEntity</code> by the given
	 * field path.
	 * 
	 * @param entity
	 *            The entity to walk through
	 * @param fieldPath
	 *            The field path to be found over the entity
	 * @return The parent entity list (singular in most of case, but may be
	 *         plural if the path containing multi-occurrence relationship)
	 * @throws ValidationException
	 *             if any error occurs
	 */
	@SuppressWarnings("unchecked")
	private static List<DynamicEntity> findParentEntitiesByPath(DynamicEntity entity, String fieldPath)
			throws ValidationException {
		List<DynamicEntity> results = new ArrayList<DynamicEntity>();
		String[] paths = StringUtils.split(fieldPath, ".");

		if (paths == null) {
			LOGGER.debug("Invalid path: " + fieldPath);
		} else if (paths.length == 3) {
			// main entity and first level children
			Object field = entity.get(paths[0]);
			if (field instanceof DynamicEntity && !((DynamicEntity) field).isDeletedEntity()) {
				results.add((DynamicEntity) field);
			} else if (field instanceof Collection) {
				results.addAll((Collection) field);
			}
		} else if (paths.length > 3) {
			// more levels
			Object field = entity.get(paths[0]);
			// Deleted entities are not descended into. At the last parent level, though, a
			// collection is added whole, deleted members included; validateField then skips those.
			if (field instanceof DynamicEntity && !((DynamicEntity) field).isDeletedEntity()) {
				DynamicEntity child = (DynamicEntity) field;
				results.addAll(findParentEntitiesByPath(child, StringUtils.substringAfter(fieldPath, ".")));
			} else if (field instanceof Collection) {
				for (DynamicEntity child : (Collection<DynamicEntity>) field) {
					if (!child.isDeletedEntity()) {
						results.addAll(findParentEntitiesByPath(child, StringUtils.substringAfter(fieldPath, ".")));
					}
				}
			}
		}

		return results;
	}

	private static boolean isDVRValid(DynamicEntity entity, DynamicEntity dvr) throws ValidationException {
		boolean valid = true;

		try {
			LOGGER.debug("Checking DVR condition");

			DynamicEntity condition = (DynamicEntity) dvr.get("condition");
			valid = isEntityMatchedCondition(entity, condition);
		} catch (SystemException e) {
			throw new ValidationException("000001", "resolveValidationProfile()", e);
		}

		return valid;
	}

	private static boolean isEntityMatchedCondition(DynamicEntity entity, DynamicEntity condition)
			throws ValidationException {
		boolean matched = false;

		try {
			// A null condition matches every entity. A non-null condition is loaded by its id and
			// evaluated for the current user.
			if (condition != null) {
				String conditionId = condition.getId();

				LOGGER.debug("Checking against condition: " + conditionId);

				Condition matchingRule = ConditionService.getInstance().loadConditionById(conditionId);

				// check data against the condition
				matched = matchingRule.isMatched(AuthenticationUtil.getUser(), entity);

				LOGGER.debug("Condition matched? " + matched);
			} else {
				// if no condition defined, apply on all cases
				LOGGER.debug("No condition defined, apply to all condition");
				matched = true;
			}
		} catch (SystemException e) {
			throw new ValidationException("000001", "resolveValidationProfile()", e);
		}

		return matched;
	}

}
