package com.core.cbx.data;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.entity.EntityCacheWrapper;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.retriever.EntityRetriever;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.transaction.TransactionManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.ibatis.exceptions.PersistenceException;

/**
 * Creates, finds, saves and deletes records. A full record comes with its children, references
 * and codelist items; otherwise only with its own fields (references as records holding only
 * their key). Writes run in the current JTA transaction, or in one of their own.
 */
public final class DynamicEntityModel {
    private static final CNTLogger LOGGER = LogFactory.getLogger(DynamicEntityModel.class);

    private DynamicEntityModel() {
    }

    /**
     * A new record of the latest version of the entity, with a new id and empty child lists.
     */
    public static DynamicEntity createDynamicEntity(String entityName) throws DataException {
        // A new record always takes the latest version of the definition.
        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
        if (entityDef == null) {
            throw new DataException("000002", "Entity definition not found: " + entityName);
        }
        DynamicEntity entity = new DynamicEntityImp(entityName, entityDef.getEntityVersion());
        entity.setId(UUIDGenerator.getUUID());
        // Child lists start empty rather than null.
        for (FieldDefinition fieldDef : EntityDefModel.getChildrenFieldDefinitions(entityDef)) {
            entity.put(fieldDef.getFieldId(), new ArrayList<DynamicEntity>());
        }
        entity.setNewEnity();
        entity.setInitiated();
        return entity;
    }

    /**
     * A new record (as createDynamicEntity) of the user's domain: domainId, hubDomainId and
     * isLatest are set where the entity has them.
     */
    public static DynamicEntity createDefaultEntity(String entityName) throws DataException {
        DynamicEntity entity = createDynamicEntity(entityName);
        // Each field is set only where the definition has it, from the current user's domains.
        setIfDefined(entity, "domainId", AuthenticationUtil.getUserCurrentDomainId());
        setIfDefined(entity, "hubDomainId", AuthenticationUtil.getUserWorkingDomainId());
        setIfDefined(entity, "isLatest", Boolean.TRUE);
        return entity;
    }

    private static void setIfDefined(DynamicEntity entity, String fieldId, Object value) throws DataException {
        if (EntityDefManager.isFieldExists(entity.getEntityName(), fieldId)) {
            entity.put(fieldId, value);
        }
    }

    public static List<DynamicEntity> findEntities(Criterion criterion, boolean fullEntity) throws DataException {
        Connection conn = DaoFactory.getInstance().getConnection();
        try {
            return findEntities(conn, criterion, fullEntity);
        } finally {
            // The connection is closed even when the lookup throws.
            DBUtility.close(conn);
        }
    }

    public static List<DynamicEntity> findEntities(Connection conn, Criterion criterion, boolean fullEntity)
            throws DataException {
        EntityRetriever retriever = new EntityRetriever(conn, criterion);
        // One flag controls both the children and the full references.
        retriever.setFetchChild(fullEntity);
        retriever.setFetchFullLinkedField(fullEntity);
        List<DynamicEntity> entities = retriever.retrieveList();
        for (DynamicEntity entity : entities) {
            // Loaded records start with no modification info, so saving one unchanged writes no
            // columns.
            markLoaded(entity);
        }
        return entities;
    }

    private static void markLoaded(DynamicEntity entity) {
        entity.clearAllModifiedInfo();
        entity.setInitiated();
        for (Object value : entity.values()) {
            // Only collection values are walked, and only DynamicEntityImp children are marked.
            // Single references are left as they are.
            if (value instanceof Collection) {
                for (Object child : (Collection<?>) value) {
                    if (child instanceof DynamicEntityImp) {
                        markLoaded((DynamicEntity) child);
                    }
                }
            }
        }
    }

    /**
     * The first record found, or null.
     */
    public static DynamicEntity findUniqueBy(Criterion criterion, boolean fullEntity) throws DataException {
        List<DynamicEntity> entities = findEntities(criterion, fullEntity);
        // Uniqueness is not checked: with several matches, the first in retrieval order is
        // returned.
        return entities.isEmpty() ? null : entities.get(0);
    }

    public static DynamicEntity findUniqueEntityBy(String entityName, String fieldId, Object value,
            boolean fullEntity) throws DataException {
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(Restriction.eq(fieldId, value));
        return findUniqueBy(criterion, fullEntity);
    }

    /**
     * Runs the named MyBatis statement with the parameters. Each row names a record by its columns
     * "entityName" and "id"; the records come back in full, in the order of the rows.
     */
    public static List<DynamicEntity> findByQuery(String queryId, Map<String, Object> params) throws DataException {
        List<Map<String, Object>> rows;
        Connection conn = DaoFactory.getInstance().getConnection();
        try {
            // The connection is closed before the records are loaded. Each getFullEntity call
            // below opens its own.
            rows = DaoFactory.selectRows(conn, queryId, params);
        } catch (PersistenceException e) {
            throw new DataException("000016", "Failed to run the query " + queryId, e);
        } finally {
            DBUtility.close(conn);
        }
        List<DynamicEntity> entities = new ArrayList<DynamicEntity>();
        for (Map<String, Object> row : rows) {
            // Both columns must hold strings, or the cast throws. A row whose record is no longer
            // found is skipped.
            DynamicEntity entity = getFullEntity((String) row.get("entityName"), (String) row.get("id"));
            if (entity != null) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Runs the named MyBatis insert statement with the parameters, in the current transaction or
     * in one of its own.
     */
    public static void execInsertQuery(String statementId, Map<String, Object> params) throws DataException {
        inTransaction(conn -> DaoFactory.insert(conn, statementId, params));
    }

    public static DynamicEntity getFullEntity(String entityName, String id) throws DataException {
        return findUniqueEntityBy(entityName, "id", id, true);
    }

    public static DynamicEntity getEntityHeaderById(String entityName, String id) throws DataException {
        return findUniqueEntityBy(entityName, "id", id, false);
    }

    /**
     * The given fields (and the id) of the record found, or null.
     */
    public static Map<String, Object> findUniqueSimpleFieldsBy(String entityName, String keyField, Object keyValue,
            List<String> fields) throws DataException {
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(Restriction.eq(keyField, keyValue));
        // Only the selected fields are read. The record is returned as a Map.
        criterion.setSelectFields(fields);
        return findUniqueBy(criterion, false);
    }

    public static DynamicEntity getMainEntityByRefAndVersion(String entityName, String refNo, long version)
            throws DataException {
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(Restriction.eq("refNo", refNo));
        criterion.addRestriction(Restriction.eq("version", version));
        return findUniqueBy(criterion, true);
    }

    /**
     * The child record with the reference, in the given version of the main record with the main
     * reference.
     */
    public static DynamicEntity getChilEntityByRefAndVersion(String entityName, String mainEntityRef, long version,
            String refNo) throws DataException {
        // The main record is found by the main entity name derived from the child's entity name.
        // When no main record is found, the result is null.
        DynamicEntity mainEntity = getMainEntityByRefAndVersion(EntityDefManager.getMainEntityName(entityName),
                mainEntityRef, version);
        return mainEntity == null ? null : new EntityCacheWrapper(mainEntity).getEntityByReference(entityName, refNo);
    }

    /**
     * A copy of the cached full record, or null.
     */
    public static DynamicEntity loadFullEntityFromCache(String entityName, String id) throws DataException {
        DynamicEntity cached = DynamicEntityCacheManager.get(entityName, id);
        // A copy is returned, so callers can change the record without changing the cached one.
        return cached == null ? null : deepCloneEntityBySerialization(cached);
    }

    /**
     * Caches the full record from another thread, unless both cache tiers are off.
     */
    public static void asyncBuildEntityCache(final String entityName, final String id) {
        // Caching is skipped only when both properties are "true". A property that is not set
        // counts as false.
        if (BooleanUtils.toBoolean(System.getProperty(DynamicEntityCacheManager.SYS_PROP_DISABLE_ENTITY_CACHE))
                && BooleanUtils.toBoolean(System.getProperty(DynamicEntityCacheManager.SYS_PROP_DISABLE_SERIALIZATION))) {
            return;
        }
        // A new thread is started on each call. A failure is only logged, and the caller is not
        // told.
        Thread thread = new Thread(() -> {
            try {
                DynamicEntityCacheManager.put(getFullEntity(entityName, id));
            } catch (DataException e) {
                LOGGER.warn("asyncBuildEntityCache", "Failed to cache " + entityName + " " + id, e);
            }
        }, "entity-cache-" + entityName);
        // The daemon thread does not keep the JVM alive, so a build still running at shutdown is
        // lost.
        thread.setDaemon(true);
        thread.start();
    }

    public static DynamicEntity deepCloneEntityBySerialization(DynamicEntity entity) throws DataException {
        SerializedEntity serialized = new SerializedEntity();
        serialized.setSerializedContent(SerializationManager.serializeObject(entity));
        Object copy = SerializationManager.deserializeObject(serialized);
        if (!(copy instanceof DynamicEntity)) {
            throw new DataException("000030", "Cannot copy " + entity.getEntityName() + " " + entity.getId());
        }
        return (DynamicEntity) copy;
    }

    /**
     * Writes the record and its children as their flags say; afterwards they count as loaded,
     * and a cached copy of a main record is dropped. A new record without a domain takes the
     * domain of the user.
     */
    public static void saveEntity(final DynamicEntity entity) throws DataException {
        // The domain is filled only for a new record whose definition has the field. An existing
        // record's domain is never changed here.
        if (entity.isNewEntity() && entity.getDomainId() == null
                && EntityDefManager.isFieldExists(entity.getEntityName(), "domainId")) {
            entity.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
        }
        // The modification info is cleared only after a successful write, so after a failure the
        // same changes are written again.
        inTransaction(conn -> EntityDaoHelper.saveEntity(conn, entity));
        entity.clearAllModifiedInfo();
        // The cached copy is removed after the write, so the next cached load reads the new state.
        if (EntityDefManager.isMainEntity(entity.getEntityName())) {
            DynamicEntityCacheManager.remove(entity);
        }
    }

    public static void deleteEntity(DynamicEntity entity) throws DataException {
        if (entity != null) {
            // The deleted flag makes saveEntity delete the record instead of writing it.
            entity.setDeletedEntity();
            saveEntity(entity);
        }
    }

    /**
     * Deletes the record with its children; an id that is not found is ignored.
     */
    public static void deleteEntity(String entityName, String id) throws DataException {
        // The full record is loaded so that its children in memory are deleted as well.
        deleteEntity(getFullEntity(entityName, id));
    }

    /**
     * Revisions of the entity are kept when its definition's revision tracking is "all" or a
     * positive count.
     */
    public static boolean isRevisionCheckingEnabled(String entityName) throws DataException {
        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
        String revisionTracking = entityDef == null ? null : entityDef.getRevisionTracking();
        // "ALL" in any case, or a count above zero, is true. "3" gives true; "0", a negative
        // number, a non-number and null give false.
        return StringUtils.equalsIgnoreCase(revisionTracking, "all") || NumberUtils.toInt(revisionTracking, -1) > 0;
    }

    private interface ConnectionWork {
        void run(Connection conn) throws DataException;
    }

    /**
     * Joins the current transaction, or runs in a new one that it commits, or rolls back on
     * failure. A database failure becomes a DataException.
     */
    private static void inTransaction(ConnectionWork work) throws DataException {
        UserTransaction utx = TransactionManager.getUserTransaction();
        boolean newTx;
        try {
            // Only STATUS_NO_TRANSACTION starts a new transaction. Any other status joins the
            // current one.
            newTx = utx.getStatus() == Status.STATUS_NO_TRANSACTION;
        } catch (javax.transaction.SystemException e) {
            throw new DataException("000014", "Cannot read the transaction status", e);
        }
        if (newTx) {
            // The transaction begins before the connection is taken.
            TransactionManager.begin(utx);
        }
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            work.run(conn);
            DBUtility.close(conn);
            // Setting conn to null stops the failure path from closing the connection a second
            // time when the commit throws.
            conn = null;
            if (newTx) {
                TransactionManager.commit(utx);
            }
        } catch (DataException | RuntimeException e) {
            DBUtility.close(conn);
            if (newTx) {
                TransactionManager.rollback(utx);
            }
            // MyBatis failures become error 000015, and others are rethrown as they are. A joined
            // transaction is not rolled back here.
            if (e instanceof PersistenceException) {
                throw new DataException("000015", "Failed to write to the database", e);
            }
            throw e;
        }
    }
}
