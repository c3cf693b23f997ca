/*
 * Flattens a dynamic entity and the related entities it holds into rows for reporting tables, then
 * writes those rows through a caller-supplied JDBC connection. toReportingEntities builds one
 * ReportingEntity per entity that has a reporting definition and recurses into headers and child
 * collections, stamping every row with the root entity's id as docId. saveReportingEntities takes
 * that list and first deletes all rows for the docId from every reporting table of the module. It
 * then deletes and re-inserts each row by SID. Reporting definitions and the per-module delete
 * statements are kept in GenericCacheManager under the two cache names below.
 */
package com.core.cbx.data.reporting;

import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.reporting.entity.ReportingEntity;
import com.core.cbx.data.reporting.entity.ReportingEntityDefinition;
import com.core.cbx.data.reporting.entity.ReportingFieldDefinition;
import com.core.cbx.data.reporting.mapper.ReportingEntityDefinitionMapper;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.jdbc.SqlBuilder;

/**
 * Static helper only; the private constructor prevents instances.
 */
public final class ReportingModel {
	public static final String RESOURCE_NAME_REPORTING = "reporting";

	private static final CNTLogger LOGGER = LogFactory.getLogger(ReportingModel.class);
	/**
	 * Cache of per-module DELETE statement arrays, keyed "domainId-module".
	 */
	private static final String CACHE_NAME_REPORTING_DELETE_SQL = "reportingDeleteSql";
	/**
	 * Cache of per-module maps from entity name to reporting definition, keyed "domainId.module".
	 */
	private static final String CACHE_NAME_REPORTING_ENTITY_DEF = "reportingEntityDef";

	private ReportingModel() {

	}

	@SuppressWarnings("unchecked")
	public static ReportingEntityDefinition getReportingEntityDefinition(String domainId, String module, String entityName) throws DataException {
		String cacheKey = domainId + "." + module;
		Map<String, ReportingEntityDefinition> entityDefMap = null;
		if (GenericCacheManager.getInstance().isInitiated()) {
			entityDefMap = (Map<String, ReportingEntityDefinition>) GenericCacheManager.getInstance().get(CACHE_NAME_REPORTING_ENTITY_DEF, cacheKey);
		}
		// On a miss the whole module is loaded once; if two definitions share an entity name, the
		// later one in the list replaces the earlier.
		if (entityDefMap == null) {
			entityDefMap = new HashMap<String, ReportingEntityDefinition>();

			// Load reporting entity def
			for (ReportingEntityDefinition entityDef : getReportingEntityDefinitions(domainId, module)) {
				entityDefMap.put(entityDef.getEntityName(), entityDef);
			}
			if (GenericCacheManager.getInstance().isInitiated()) {
				GenericCacheManager.getInstance().put(CACHE_NAME_REPORTING_ENTITY_DEF, cacheKey, entityDefMap);
			}
		}

		return entityDefMap.get(entityName);
	}

	/**
	 * Opens its own connection and closes it in finally, so callers need not hold one; any
	 * failure, including getting the connection, is rethrown as DataException "000001".
	 */
	public static List<ReportingEntityDefinition> getReportingEntityDefinitions(String domainId, String module) throws DataException {
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			return getReportingEntityDefinitionMapper(conn).getReportingEntityDefinitions(domainId, module);
		} catch (Exception e) {
			throw new DataException("000001", "Failed to load reporting entity definition", e);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * A null entity yields null rather than an empty list; otherwise the entity's own id becomes
	 * the docId shared by every row produced below it.
	 */
	public static List<ReportingEntity> toReportingEntities(DynamicEntity entity) throws DataException {
		if (entity == null) {
			return null;
		}
		String module = EntityDefManager.getModuleCodeByEntityName(entity.getEntityName());
		return toReportingEntities(module, entity, entity.getId());
	}

	/**
	 * Recursive worker: module and docId stay those of the root for the whole tree, so children
	 * are looked up among the root module's definitions. Returns an empty list when the entity is
	 * null or has no definition.
	 */
	private static List<ReportingEntity> toReportingEntities(String module, DynamicEntity entity, String docId) throws DataException {
		List<ReportingEntity> results = new ArrayList<ReportingEntity>();
		if (entity != null) {
			EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
			// The domain comes from the entity's own field and is also used to filter which
			// headers are followed.
			String domainId = entity.getString("domainId");
			ReportingEntityDefinition rEntityDef = getReportingEntityDefinition(domainId, module, entity.getEntityName());
			if (rEntityDef != null) {
				LOGGER.debug("Process entity " + entity.getEntityName() + ", id: " + entity.getId());
				ReportingEntity re = new ReportingEntity(rEntityDef.getDomainId(), rEntityDef.getTableName());
				re.setDocId(docId);
				re.setEntityName(entity.getEntityName());
				Object fieldValue = null;
				// Each column takes its value by precedence: a custom class leaves it null, else
				// the formula result, else the mapped field, else the root docId when this is the
				// doc id column. Every column is added even when null; buildInsertSql later leaves
				// null columns out.
				for (ReportingFieldDefinition rFieldDef : rEntityDef.getFieldDefinitions()) {
					fieldValue = null;
					if (StringUtils.isNotEmpty(rFieldDef.getCustomClass())) {
						// Do nothing
					} else if (StringUtils.isNotEmpty(rFieldDef.getFormula())) {
						// Evaluate formula
						ExpressionContext ctx = new ExpressionContext(entity);
						// A failing formula is only logged, so the column stays null and the
						// remaining columns are still filled.
						try {
							fieldValue = CoreEL.evaluate(rFieldDef.getFormula(), ctx);
						} catch (Exception e) {
							LOGGER.info("Failed to retrieve value by formula: " + rFieldDef.getFormula());
						}
					} else if (StringUtils.isNotEmpty(rFieldDef.getMappingField())) {
						// Lookup by mapping field
						fieldValue = entity.get(rFieldDef.getMappingField());
					} else if (StringUtils.equals(rFieldDef.getColumnName(), rEntityDef.getDocIdColumnName())) {
						// Root doc ID
						fieldValue = docId;
					}

					re.addField(rFieldDef.getColumnName(), fieldValue);
				}

				results.add(re);

				//Process attachment
				if (StringUtils.equals(entity.getEntityName(), "Attachment")) {
					InputStream data = null;
					try {
						FileManager fileManager = FileManagerFactory.getInstance().getFileManager(entity.getString("protocol"));
						data = fileManager.resolveFile(entity.getString("filePath"));
						if (data != null) {
							re.addField(CharacterUtil.separateWordsByCapitalLetterWithUnderscore("fileContent").toUpperCase(), IOUtils.toByteArray(data));
						}
					} catch (Exception e) {
						// A read failure is only logged; the attachment row stays in the result
						// without content.
						LOGGER.info("Failed to load attachment BLOB: ", e);
					} finally {
						IOUtils.closeQuietly(data);
					}

					// Attachments stop here: their headers and children are not visited.
					return results;
				}

				// Header fields are followed only when the value is already a loaded DynamicEntity
				// (a plain id is skipped) and belongs to the same domain.
				for (FieldDefinition fieldDef : EntityDefModel.getEntityFieldDefinitions(entityDef)) {
					Object obj = entity.get(fieldDef.getFieldId());
					if (!(obj instanceof DynamicEntity)) {
						continue;
					}

					DynamicEntity headerEntity = (DynamicEntity) obj;
					if (headerEntity != null && StringUtils.equals(domainId, headerEntity.getString("domainId"))) {
						String eModule = EntityDefManager.getModuleCodeByEntityName(headerEntity.getEntityName());
						boolean isAttachment = StringUtils.equals(headerEntity.getEntityName(), "Attachment");
						boolean isImage = StringUtils.equals(headerEntity.getEntityName(), "Image");
						// Recurse when the header is an Image, when an Image points to an
						// Attachment, or when the field is managed and the header's module equals
						// the root module; e.g. a managed header from another module is skipped.
						if (((isAttachment && StringUtils.equals(entity.getEntityName(), "Image")) || isImage)
								|| (fieldDef.getManaged() && StringUtils.equals(module, eModule))) {
							List<ReportingEntity> headers = toReportingEntities(module, headerEntity, docId);
							results.addAll(headers);
						}
					}
				}

				// Children whose latest definition is a non-system entity of another module listed
				// in the domain's reporting modules are left to that module's own reporting;
				// others are flattened here with the same docId.
				for (FieldDefinition fieldDef : EntityDefModel.getChildrenFieldDefinitions(entityDef)) {
					EntityDefinition childEntityDef = EntityDefManager.getLatestEntityDefinition(fieldDef.getEntityLookup());
					String childModule = childEntityDef.getModule();
					// Skip non-system children that belong to another reporting module
					if (!childEntityDef.isSystemEntity() && !StringUtils.equals(childModule, entityDef.getModule())
							&& getReportingModules(domainId).contains(childModule)) {
						continue;
					}
					Collection<DynamicEntity> children = entity.getEntityCollection(fieldDef.getFieldId());
					if (CollectionUtils.isNotEmpty(children)) {
						for (DynamicEntity child : children) {
							results.addAll(toReportingEntities(module, child, docId));
						}
					}
				}
			} else {
				LOGGER.debug("Not found reporting entity definition. module: " + module + ", entity name: " + entity.getEntityName());
			}
		}

		return results;
	}

	/**
	 * Reads the comma-separated "system.reporting.module" setting for the domain.
	 */
	public static List<String> getReportingModules(String domainId) {
		String modules = SystemConfigManager.getInstance().getConfigValue("system.reporting.module", domainId);
		return CharacterUtil.splitToArrayList(modules, ",");
	}

	/**
	 * Expects the list from toReportingEntities: the first row supplies module, domain and docId
	 * for the bulk delete. An empty list does nothing. Commit and close are left to the caller.
	 */
	public static void saveReportingEntities(Connection conn, List<ReportingEntity> reportingEntities) throws DataException {
		if (reportingEntities.size() == 0) {
			return;
		}

		String module = EntityDefManager.getModuleCodeByEntityName(reportingEntities.get(0).getEntityName());
		String domainId = reportingEntities.get(0).getDomainId();
		String docId = reportingEntities.get(0).getDocId();

		try {
			String[] deleteSql = buildDeleteSql(domainId, module);
			for (String sql : deleteSql) {
				// The mapper receives the statement text under "sql" and binds #{id} to the docId.
				Map params = new HashMap();
				params.put("sql", sql);
				params.put("id", docId);

				getDynamicEntityMapper(conn).execDelete(params);
			}

			for (ReportingEntity rEntity : reportingEntities) {
				Map params = new HashMap();
				// All column values go into the same map, so #{SID} in the delete and each
				// #{COLUMN} in the insert bind from it.
				params.putAll(rEntity.getFields());

				// Removing any row with the same SID first keeps a re-save from duplicating it.
				String delSql = buildDeleteSql(rEntity);
				params.put("sql", delSql);

				getDynamicEntityMapper(conn).execDelete(params);

				String sql = buildInsertSql(rEntity);
				params.put("sql", sql);

				getDynamicEntityMapper(conn).execInsert(params);
			}
		} catch (Exception e) {
			throw new DataException("000001", "saveReportingEntities()", e);
		}
	}

	/**
	 * Builds one DELETE per reporting table of the module, each binding #{id} to the doc id
	 * column. Results are stored in reverse of the loaded order: with three definitions, index 0
	 * goes to slot 2 and index 2 to slot 0.
	 */
	private static String[] buildDeleteSql(String domainId, String module) throws DataException {
		String cacheKey = domainId + "-" + module;
		String[] sql = (String[]) GenericCacheManager.getInstance().get(CACHE_NAME_REPORTING_DELETE_SQL, cacheKey);
		if (sql == null) {
			List<ReportingEntityDefinition> rEntityDefs = getReportingEntityDefinitions(domainId, module);
			sql = new String[rEntityDefs.size()];
			for (int i = 0; i < rEntityDefs.size(); i++) {
				ReportingEntityDefinition rEntityDef = rEntityDefs.get(i);

				StringBuffer sb = new StringBuffer();
				sb.append("DELETE FROM ").append(rEntityDef.getTableName()).append(" WHERE ").append(rEntityDef.getDocIdColumnName()).append(" = #{").append("id").append("}");

				// Always delete the child records before proceeding to the parent record
				sql[rEntityDefs.size() - i - 1] = sb.toString();
			}
			GenericCacheManager.getInstance().put(CACHE_NAME_REPORTING_DELETE_SQL, cacheKey, sql);
		}

		return sql;
	}

	private static String buildDeleteSql(ReportingEntity rEntity) throws DataException {
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM ").append(rEntity.getTableName()).append(" WHERE SID = #{SID}");

		return sb.toString();
	}

	/**
	 * Uses MyBatis' thread-local SqlBuilder; only non-null fields become columns, e.g. fields
	 * {SID="1", NAME=null} give an INSERT into the table with SID and #{SID} only.
	 */
	private static String buildInsertSql(ReportingEntity rEntity) throws DataException {
		if (rEntity == null) {
			return null;
		}

		SqlBuilder.BEGIN(); // Clears ThreadLocal variable
		SqlBuilder.INSERT_INTO(rEntity.getTableName());

		for (Map.Entry<String, Object> entry : rEntity.getFields().entrySet()) {
			if (entry.getValue() != null) {
				SqlBuilder.VALUES(entry.getKey(), "#{" + entry.getKey() + "}");
			}
		}
		return SqlBuilder.SQL();
	}

	/**
	 * Both mappers are bound to the given connection, so their statements run in the caller's
	 * transaction.
	 */
	private static ReportingEntityDefinitionMapper getReportingEntityDefinitionMapper(Connection conn) throws DataException {
		return DaoFactory.getMapper(conn, ReportingEntityDefinitionMapper.class);
	}

	private static DynamicEntityMapper getDynamicEntityMapper(Connection conn) throws DataException {
		return DaoFactory.getMapper(conn, DynamicEntityMapper.class);
	}
}
