package com.core.cbx.data.def.mapper;

import com.core.cbx.data.def.entity.EntityDefinition;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Reads the entity and field definition tables. EntityDefinitionMapper.xml holds the statements
 * of the reads that the data layer makes (the definitions and the latest version); the checks of
 * names and database objects have none yet, as nothing calls them.
 */
public interface EntityDefinitionMapper {

	boolean isTableNameExists(@Param("entityName") String entityName, @Param("tableName") String tableName);

	boolean isTableNameExistsInSameEntity(@Param("entityName") String entityName,
			@Param("tableName") String tableName, @Param("entityVersion") int entityVersion);

	/**
	 * Checks the field id within one version of the entity only.
	 */
	boolean isFiledExistsUnderEntity(@Param("entityName") String entityName,
			@Param("entityVersion") int entityVersion, @Param("fieldId") String fieldId);

	int getLatestEntityVersion(@Param("entityName") String entityName);

	boolean isDbObjectExists(@Param("objectName") String objectName);

	boolean isDbConstraintExists(@Param("constraintName") String constraintName);

	EntityDefinition getEntityDefinition(@Param("entityName") String entityName,
			@Param("entityVersion") int entityVersion);

	List<EntityDefinition> getAllEntityDefinitions();

	/**
	 * This version is bound as "version", not "entityVersion" as in the other methods, so its
	 * statement must use that name.
	 */
	List<EntityDefinition> getEntityDefinitionsInModule(@Param("module") String module,
			@Param("version") int version);
}
