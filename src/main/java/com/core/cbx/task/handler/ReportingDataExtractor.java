/*
 * Scheduled job that copies recently updated documents of one domain into a reporting schema and
 * records each copy as a ReportingTransaction row. init reads the domain ID from the job
 * arguments. For each reporting module, processJob queries the main entity for documents that were
 * updated since one day before the last run and have no transaction at or above their current
 * revision. It hands each of these to processEntity. processEntity writes the reporting rows in
 * one transaction and then replaces the document's transaction record in a second one. That record
 * is what later runs check before replicating again.
 */
package com.core.cbx.task.handler;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.reporting.ReportingModel;
import com.core.cbx.data.reporting.entity.ReportingEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.system.data.mapper.SystemMapper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class ReportingDataExtractor extends ScheduledHandlerImpl {
	private static final String DEFAULT_MODULE = "cust, vendor, fact, item, spec, labelProfile, "
			+ "brief, rfq, vq, cpo, vpo, offersheet, qc, inspectcheck, factAudit, custInv";

	private static final String KEY_REPLICATE_ALL_VERSION = "system.reporting.replicateAllVersion";

	/**
	 * Set only in init; every query, connection and transaction record of a run is scoped to this
	 * domain.
	 */
	private String domainId;

	@Override
	public void init(DynamicEntity schedulerEntity, Map<String, Object> context) {
		super.init(schedulerEntity, context);

		// The domain is the second argument, so at least two arguments are required; otherwise
		// init throws and the job cannot run.
		String[] args = (String[]) context.get("args");
		if (args != null && args.length >= 2) {
			domainId = args[1];
			logger.info("Init ReportingDataExtractor for " + domainId);
		} else {
			throw new RuntimeException("The domain ID is not provided");
		}
	}

	@Override
	protected void processJob() {
		// Only lastStartOn filters the query; curStartOn is used just for logging.
		DateTime lastStartOn = (DateTime) context.get("lastStartOn");
		DateTime curStartOn = (DateTime) context.get("currentStartOn");

		logger.info("Extract document to reproting schema in the time range: " + lastStartOn + " to "
				+ curStartOn);

		List<String> modules = ReportingModel.getReportingModules(domainId);

		Connection conn = null;
		try {
			// The reproting schema connection must in the context of current domain
			conn = DaoFactory.getInstance().getConnection(domainId, "reporting");

			for (String rawModule : modules) {
				// Trimming lets list entries with surrounding spaces resolve to module names.
				String module = StringUtils.trim(rawModule);

				logger.info("Extrat document for moule " + module);

				String mainEntityName = EntityDefManager.getMainEntityNameInModule(module);

				Criterion c = new Criterion(mainEntityName);
				List<String> selectFields = new ArrayList<String>();
				selectFields.add("id");
				selectFields.add("entityVersion");
				c.setSelectFields(selectFields);

				// Check the latest updated entities
				c.addRestriction(Restriction.ge("updatedOn", lastStartOn.minusDays(1)));

				// Skip entities whose current revision is already recorded in ReportingTransaction
				c.addRestriction(getReplicationRequiredRestriction(module, mainEntityName));

				// Only the right entities
				c.addRestriction(Restriction.eq("domainId", domainId));

				// Only the latest version, unless all versions are to be replicated
				boolean replicateAllVer = BooleanUtils.toBoolean(SystemConfigManager.getInstance()
						.getConfigValue(KEY_REPLICATE_ALL_VERSION, domainId));
				// BooleanUtils treats only true-like strings such as "true", "yes" or "on" as
				// true. So a missing key keeps only the latest version, and only for entities that
				// define isLatest; entities without that field are replicated in every version.
				if (!replicateAllVer && EntityDefManager.isFieldExists(mainEntityName, "isLatest")) {
					c.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
				}

				// sort by update time
				c.addOrder(Order.asc("updatedOn"));

				// Only id and entityVersion are selected, so the result list stays light;
				// processEntity reloads each full entity by ID.
				List<DynamicEntity> entities = DynamicEntityModel.findEntities(c, false);
				logger.debug("Totally " + entities.size() + " to be processed");

				for (DynamicEntity entity : entities) {
					processEntity(entity.getEntityName(), entity.getId(), module);
				}
			}
		} catch (Exception e) {
			// A failure here stops the remaining modules, whereas a failure inside processEntity
			// is logged and the loop moves on.
			throw new RuntimeException("processJob()", e);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Uses two separate transactions. If the reporting write fails, no record is written, so the
	 * document still passes the revision filter on later runs. If only the record write fails, the
	 * reporting rows stay committed.
	 */
	private void processEntity(String entityName, String id, String module) {
		// Replicate the document to reporting
		Connection conn = null;
		DynamicEntity fullEntity = null;
		try {
			// The reproting schema connection must in the context of current domain
			conn = DaoFactory.getInstance().getConnection(domainId, "reporting");
			// With auto-commit off, all reporting entities of one document are committed or rolled
			// back together.
			conn.setAutoCommit(false);

			fullEntity = DynamicEntityModel.getFullEntity(entityName, id);

			// Get the reportingEntities
			List<ReportingEntity> reportingEntities = ReportingModel.toReportingEntities(fullEntity);

			// Save the reportingEntities to reproting schema
			ReportingModel.saveReportingEntities(conn, reportingEntities);

			DBUtility.commit(conn);
		} catch (Exception e) {
			DBUtility.rollback(conn);

			// fullEntity is still null here if loading it failed.
			logger.error("000001", "Failed to extract entity to reporting schema " + fullEntity, e);

			return;
		} finally {
			DBUtility.close(conn);
		}

		DynamicEntity reportingTransaction = null;
		try {
			// Save the reportingTransaction
			conn = DaoFactory.getInstance().getConnection();
			// The record uses the default connection rather than the reporting one; the delete and
			// the insert commit together.
			conn.setAutoCommit(false);

			SystemMapper systemMapper = DaoFactory.getMapper(conn, SystemMapper.class);

			// Delete all before reportingTransaction
			systemMapper.deleteReportingTransaction(domainId, module, entityName, id);

			reportingTransaction = DynamicEntityModel.createDynamicEntity("ReportingTransaction");
			reportingTransaction.setId(UUIDGenerator.getUUID());
			reportingTransaction.put("domainId", domainId);
			reportingTransaction.put("targetModule", module);
			reportingTransaction.put("targetEntityName", entityName);
			reportingTransaction.put("targetId", id);
			// Stores the revision just replicated. If it stays at 5 and the table's REVISION is 5,
			// later runs skip the document; once REVISION becomes 6, it is replicated again.
			reportingTransaction.put("targetRevision", fullEntity.getRevision());
			reportingTransaction.put("createdOn", DateTime.now());
			reportingTransaction.put("createdBy", AuthenticationUtil.getUser().getUsername());

			DynamicEntityMapper dynamicEntityMapper = DaoFactory.getMapper(conn,
					DynamicEntityMapper.class);
			dynamicEntityMapper.insertProductFields(reportingTransaction);

			DBUtility.commit(conn);
		} catch (Exception e) {
			DBUtility.rollback(conn);

			logger.error("000001", "Failed to save reportingTransaction  " + reportingTransaction, e);

			return;
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Builds a raw SQL NOT EXISTS clause. The braced product table name refers to the outer
	 * query's rows, which ties the subquery to each candidate's ID and REVISION.
	 */
	private Restriction getReplicationRequiredRestriction(String module, String entityName)
			throws DataException {
		EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
		String tableName = entityDef.getProductTableName();
		String sql = "NOT EXISTS (SELECT 1 FROM CNT_REPORTING_TRANSACTION WHERE "
				+ "DOMAIN_ID = ? AND TARGET_MODULE = ? AND TARGET_ENTITY_NAME = ? AND TARGET_ID = {" + tableName + "}.ID "
				+ "AND TARGET_REVISION >= {" + tableName + "}.REVISION)";
		// These values bind in order to the three ? markers: domain, module, then entity name.
		String[] params = new String[] { domainId, module, entityName };
		return Restriction.sqlRestriction(sql, params);
	}
}
