package com.core.cbx.data.def;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.def.mapper.EntityDefinitionMapper;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public final class EntityDefModel
{
	/**
	 * Matches "entity", "entity-copied", "entity-dynamic" and any of these followed by "_word";
	 * Pattern.matches needs the whole string to match, so "entity-link" is not an entity type.
	 */
	private static final String REGX_ENTITY_FIELD_TYPE = "^entity(-)?(copied|dynamic)?(_\\w+)?";
	/**
	 * Custom field ids are "cust", a type word and at least one digit, e.g. "custText12"; a
	 * trailing suffix such as "custText12Name" fails the full-string match.
	 */
	private static final String REGX_CUSTOM_FIELD_TYPE = "^(cust)(Text|Date|Number|Decimal|Codelist|Dropdown|Hcl|MemoText)[0-9]+";
	/**
	 * Matches the name and lineage companions of custom codelist and hcl fields, e.g.
	 * "custCodelist3Name" or "custHcl1FullLineage".
	 */
	private static final String REGX_CUSTOM_FIELD_CACHE = "^(cust)(Codelist|Hcl)[0-9]+(Name|FullLineage)";
	private static final String TYPE_MAIN = "main";

	/**
	 * Static helpers only; never instantiated.
	 */
	private EntityDefModel() { }

	/**
	 * Check sql table name was existed.
	 *
	 * @param entityName the entity name
	 * @param tableName the table name
	 * @return true, if table name exists
	 * @throws DataException some exception
	 */
	public static boolean isTableNameExists(Connection conn, String entityName, String tableName) throws DataException {
		return getEntityDefinitionMapper(conn).isTableNameExists(entityName, tableName);
	}

	public static boolean isTableNameExistsInSameEntity(Connection conn, String entityName, String tableName, int entityVersion) throws DataException {
		return getEntityDefinitionMapper(conn).isTableNameExistsInSameEntity(entityName, tableName, entityVersion);
	}

	/**
	 * Check field_id of one entity was existed.
	 *
	 * @param conn the conn
	 * @param entityName the entity name
	 * @param fieldId the field id
	 * @return true, if field exists
	 * @throws DataException some exception
	 */
	public static boolean isFiledExistsUnderEntity(Connection conn, String entityName, int entityVersion, String fieldId) throws DataException {
		return getEntityDefinitionMapper(conn).isFiledExistsUnderEntity(entityName, entityVersion, fieldId);
	}

	/**
	 * Opens and closes its own connection; use the overload with a Connection when already inside
	 * a transaction.
	 */
	public static int getLatestEntityVersion(String entityName) throws DataException {
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			return getEntityDefinitionMapper(conn).getLatestEntityVersion(entityName);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Gets the latest entity version.
	 *
	 * @param entityName the entity name
	 * @return the latest entity version
	 * @throws DataException some exception
	 */
	public static int getLatestEntityVersion(Connection conn, String entityName) throws DataException {
		return getEntityDefinitionMapper(conn).getLatestEntityVersion(entityName);
	}

	/**
	 * Gets the object name exist.
	 * @param conn the conn
	 * @param objectName the object name
	 * @return the object name exist
	 * @throws DataException some exception
	 */
	public static boolean isDbObjectExists(Connection conn, String objectName) throws DataException {
		return getEntityDefinitionMapper(conn).isDbObjectExists(objectName);
	}

	/**
	 * Checks if is data base constraint exist.
	 *
	 * @param conn the conn
	 * @param constraintName the constraint name
	 * @return true, if is data base constraint exist
	 * @throws DataException some exception
	 */
	public static boolean isDbConstraintExists(Connection conn, String constraintName) throws DataException {
		return getEntityDefinitionMapper(conn).isDbConstraintExists(constraintName);
	}

	/**
	 * Gets the entity definition.
	 *
	 * @param conn the conn
	 * @param entityName the entity name
	 * @param entityVersion the entity version
	 * @return the entity definition
	 * @throws DataException some exception
	 */
	public static EntityDefinition getEntityDefinition(Connection conn, String entityName, int entityVersion) throws DataException {
		return getEntityDefinitionMapper(conn).getEntityDefinition(entityName, entityVersion);
	}

	/**
	 * Opens its own connection, so each call inside a loop takes a separate connection.
	 */
	public static EntityDefinition getEntityDefinition(String entityName, int entityVersion) throws DataException {
		Connection conn = DaoFactory.getInstance().getConnection();
		try {
			return getEntityDefinitionMapper(conn).getEntityDefinition(entityName, entityVersion);
		} finally {
			DBUtility.close(conn);
		}
	}


	/**
	 * Gets the latest entity definition.
	 *
	 * @param entityName the entity name
	 * @return the latest entity definition
	 * @throws DataException the data exception
	 */
	public static EntityDefinition getLatestEntityDefinition(String entityName) throws DataException {
		Connection conn = DaoFactory.getInstance().getConnection();
		try {
			return getLatestEntityDefinition(conn, entityName);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Gets the latest entity definition.
	 *
	 * @param entityName the entity name
	 * @return the latest entity definition
	 * @throws DataException some exception
	 */
	public static EntityDefinition getLatestEntityDefinition(Connection conn, String entityName) throws DataException {
		// Two lookups on the same connection; a version written between them by another session is
		// not seen as one read.
		int entityVersion = getLatestEntityVersion(conn, entityName);
		return getEntityDefinition(conn, entityName, entityVersion);
	}

	public static List<EntityDefinition> getAllEntityDefinitions() throws DataException {
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			return getEntityDefinitionMapper(conn).getAllEntityDefinitions();
		} finally {
			DBUtility.close(conn);
		}
	}

	public static List<EntityDefinition> getEntityDefinitionsInModule(String module, int version) throws DataException {
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			return getEntityDefinitionMapper(conn).getEntityDefinitionsInModule(module, version);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Gets the entity definition mapper.
	 *
	 * @param conn the conn
	 * @return the entity definition mapper
	 * @throws DataException some exception
	 */
	private static EntityDefinitionMapper getEntityDefinitionMapper(Connection conn) throws DataException {
		// Every public lookup goes through this mapper bound to the caller's connection.
		return DaoFactory.getMapper(conn, EntityDefinitionMapper.class);
	}

	public static List<EntityDefinition> getCollectionDefinitions(EntityDefinition parentDefinition) throws DataException {
		List<EntityDefinition> collectionDefinitions = new ArrayList<EntityDefinition>();
		// Collection children are loaded at the parent's version, not their own latest version.
		for (FieldDefinition fieldDef : parentDefinition.getFieldDefinitions()) {
			if (isCollectionFieldType(fieldDef.getFieldType())) {
				String entityName = fieldDef.getEntityLookup();
				Integer parentEntityVersion = parentDefinition.getEntityVersion();
				// Each collection field opens a new connection via the two-argument overload.
				EntityDefinition collectionEntityDef = getEntityDefinition(entityName, parentEntityVersion);
				collectionDefinitions.add(collectionEntityDef);
			}
		}
		return collectionDefinitions;
	}

	public static List<String> getChildrenNames(EntityDefinition parentDefinition) {
		List<String> collectionNames = new ArrayList<String>();
		// Includes both collection and selection fields, in field definition order.
		for (FieldDefinition fieldDef : getChildrenFieldDefinitions(parentDefinition)) {
			String fieldName = fieldDef.getFieldId();
			collectionNames.add(fieldName);
		}
		return collectionNames;
	}

	public static List<FieldDefinition> getEntityFieldDefinitions(EntityDefinition entityDef) {
		// Returns null, not an empty list, when entityDef is null.
		List<FieldDefinition> results = null;
		if (entityDef != null) {
			results = new ArrayList<FieldDefinition>();
			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				if (isEntityType(fieldDef.getFieldType())) {
					results.add(fieldDef);
				}
			}
		}
		return results;
	}

	public static List<FieldDefinition> getChildrenFieldDefinitions(EntityDefinition entityDef) {
		// Returns null, not an empty list, when entityDef is null; callers iterating the result
		// must check for it.
		List<FieldDefinition> results = null;
		if (entityDef != null) {
			results = new ArrayList<FieldDefinition>();
			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				if (isChildrenType(fieldDef.getFieldType())) {
					results.add(fieldDef);
				}
			}
		}
		return results;
	}

	public static List<String> getCustomFieldIds(EntityDefinition entityDef) {
		// Collects the ids of fields not flagged as product fields; null when entityDef is null.
		List<String> results = null;
		if (entityDef != null) {
			results = new ArrayList<String>();
			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				if (!fieldDef.isProductField()) {
					results.add(fieldDef.getFieldId());
				}
			}
		}
		return results;
	}

	public static boolean isManyToManyCollection(String entityName, Integer entityVersion,
			String fieldId) throws DataException {
		// A null field id is never a many-to-many collection.
		if (fieldId == null) {
			return false;
		}
		boolean result = false;
		EntityDefinition entityDef = null;
		// Uses the cached definition once the manager is initiated; otherwise reads from the
		// database.
		if (EntityDefManager.getInstance().isInitiated()) {
			entityDef = EntityDefManager.getEntityDefinition(entityName, entityVersion);
		} else {
			entityDef = getEntityDefinition(entityName, entityVersion);
		}
		if (entityDef != null) {
			FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
			if (fieldDef != null) {
				// A field is treated as many-to-many exactly when it names a refer table; null and
				// "" both give false.
				result = StringUtils.isNotEmpty(fieldDef.getReferTable());
			}
		}
		return result;
	}

	public static boolean isEntityType(String fieldType) {
		// Pattern.matches throws on a null fieldType, unlike the StringUtils prefix checks below,
		// which return false for null.
		return Pattern.matches(REGX_ENTITY_FIELD_TYPE, fieldType);
	}

	public static boolean isChildrenType(String fieldType) {
		// Prefix checks: any type starting with "collection" or "selection" counts, including
		// suffixed variants.
		return StringUtils.startsWith(fieldType, "collection")
				|| StringUtils.startsWith(fieldType, "selection");
	}

	public static boolean isSelectionFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "selection");
	}

	public static boolean isEntityDynamicFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "entity-dynamic");
	}

	public static boolean isEntityCopiedFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "entity-copied");
	}

	public static boolean isEntityLinkFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "entity-link");
	}

	public static boolean isLookupFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "lookup");
	}

	public static boolean isCollectionFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "collection");
	}

	public static boolean isTimestampFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "timestamp");
	}

	public static boolean isDateFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "date");
	}

	public static boolean isIntegerFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "integer");
	}

	public static boolean isDecimalFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "decimal");
	}

	public static boolean isBooleanFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "boolean");
	}

	public static boolean isBlobFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "blob");
	}

	public static boolean isClobFieldType(String fieldType) {
		return StringUtils.startsWith(fieldType, "clob");
	}

	public static boolean isTextType(String fieldType) {
		// "entity-link" is text-typed here even though it is not matched by the entity type
		// pattern.
		return StringUtils.startsWith(fieldType, "id")
				|| StringUtils.startsWith(fieldType, "string")
				|| StringUtils.startsWith(fieldType, "clob")
				|| StringUtils.startsWith(fieldType, "entity-link");
	}

	public static boolean isCodelistDataType(String dataType) {
		return StringUtils.startsWith(dataType, "codelist");
	}

	public static boolean isMainEntity(String entityType) {
		// Exact, case-sensitive comparison; a null entity type gives false.
		return StringUtils.equals(entityType, TYPE_MAIN);
	}

	public static boolean isCustomFieldId(String fieldId) {
		return Pattern.matches(REGX_CUSTOM_FIELD_TYPE, fieldId);
	}

	public static boolean isCustomCacheField(String fieldId) {
		return Pattern.matches(REGX_CUSTOM_FIELD_CACHE, fieldId);
	}

	// Drops a trailing "id", trims to the column name length limit, then appends the postfix.
	public static String constructFieldIdByPostfix(String fieldId, String postfix) {
		StringBuilder sb = new StringBuilder(fieldId);
		// Case-insensitive check, so "partID" also loses its last two characters; fieldId must not
		// be null.
		if (StringUtils.endsWith(fieldId.toLowerCase(), "id")) {
			sb.delete(fieldId.length() - 2, fieldId.length());
		}
		int maxLength = DaoFactory.getInstance().getMaxColumnNameLength();
		if (sb.length() + postfix.length() > maxLength) {
			// Cuts so that the name plus postfix equals the limit, e.g. limit 30, postfix "_name"
			// (5) keeps 25 characters.
			sb.delete(maxLength - postfix.length(), sb.length());
		}
		sb.append(postfix);
		return sb.toString();
	}
}
