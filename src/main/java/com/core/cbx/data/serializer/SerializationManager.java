/*
 * Stores entities as Java-serialized byte arrays in a table keyed by entity name and id, and reads
 * them back. Writes wrap the entity in an EntityCacheWrapper, turn it into bytes with
 * ObjectOutputStream and hand a SerializedEntity row to SerializationModel. Reads fetch the row,
 * rebuild the object with ObjectInputStream and unwrap the main entity. Every database change goes
 * through runInTransaction, which begins and commits its own UserTransaction only when none is
 * already active. Most public entry points catch and log failures, so callers get null or nothing
 * instead of an exception.
 */
package com.core.cbx.data.serializer;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.entity.EntityCacheWrapper;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.transaction.TransactionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public final class SerializationManager {
    private static final CNTLogger LOGGER = LogFactory.getLogger(SerializationManager.class);

    private SerializationManager() {
    }

    /**
     * Returns only the main entity of the stored wrapper, and null when nothing is stored, the row
     * cannot be read, or it held something other than a wrapper.
     */
    public static DynamicEntity get(String entityName, String id) {
        EntityCacheWrapper wrapper = getEntityCacheWrapper(entityName, id);
        if (wrapper != null) {
            return wrapper.getMainEntity();
        }
        return null;
    }

    public static EntityCacheWrapper getEntityCacheWrapper(String entityName, String id) {
        try {
            SerializedEntity serializedEntity = SerializationModel.getSerializedEntity(entityName, id);
            if (serializedEntity == null) {
                return null;
            }
            // deserializeObject yields null for a row with null content or unreadable bytes, and
            // null fails the instanceof below, so such rows are deleted just like rows holding
            // another type.
            Object o = deserializeObject(serializedEntity);
            if (!(o instanceof EntityCacheWrapper)) {
                LOGGER.warn("WARN", "Object in serailization is not EntityCacheWrapper, remove it");
                // remove logs instead of throwing, so this read still returns null even if the
                // delete fails.
                remove(entityName, id);
                return null;
            }
            return (EntityCacheWrapper) o;
        }
        catch (Exception e) {
            // Any failure, including a DataException from the lookup, is logged and turned into a
            // null result.
            LOGGER.error("ERROR", "Fail to get the serialized entity (" + entityName + ", " + id + ")", e);
        }
        return null;
    }

    /**
     * Skips entities without a non-blank id, since the id is part of the lookup key; otherwise
     * wraps the entity so it is stored in the same EntityCacheWrapper form that
     * getEntityCacheWrapper expects.
     */
    public static void put(DynamicEntity entity) {
        if (entity == null || StringUtils.isBlank(entity.getId())) {
            LOGGER.debug("Won't put to the serialization table, as entity or entity.id is null");
            return;
        }
        LOGGER.warn("WARN", "Still putting a DynamicEntity");
        try {
            EntityCacheWrapper wrapper = new EntityCacheWrapper(entity);
            putEntityCacheWrapper(wrapper);
        }
        catch (Exception e) {
            LOGGER.error("ERROR", "Fail to put the serialized entity", e);
        }
    }

    /**
     * Requires a main entity with a non-blank id, because the row is keyed by that entity's name
     * and id.
     */
    public static void putEntityCacheWrapper(EntityCacheWrapper wrapper) {
        if (wrapper == null || wrapper.getMainEntity() == null || StringUtils.isBlank(wrapper.getMainEntity().getId())) {
            LOGGER.debug("Won't put to the serialization table, as wrapper or wrapper.mainEntity.id is null");
            return;
        }

        try {
            final SerializedEntity se = new SerializedEntity();
            // The row id is a fresh UUID on every put; removes go by (targetEntity, targetId).
            se.setId(UUIDGenerator.getUUID());
            se.setTargetEntity(wrapper.getMainEntity().getEntityName());
            se.setTargetId(wrapper.getMainEntity().getId());
            // serializeObject returns null if the wrapper is not Serializable or writing fails;
            // the row is still stored with null content, and a later getEntityCacheWrapper then
            // deletes it.
            se.setSerializedContent(serializeObject(wrapper));
            se.setCreatedOn(DateTime.now());
            se.setUpdatedOn(DateTime.now());
            // Deleting by target before creating makes the new row replace any earlier row for the
            // same entity name and id, and both steps sit in one runner so they share the same
            // begin, commit or rollback.
            runInTransaction(new TransactionRunner() {
                @Override
                public void run() throws DataException {
                    SerializationModel.deleteSerializedEntity(se.getTargetEntity(), se.getTargetId());
                    SerializationModel.createSerializedEntity(se);
                }
            });
        }
        catch (Exception e) {
            LOGGER.error("ERROR", "Fail to put the serialized entity", e);
        }

    }

    /**
     * Deletes by entity name and id; any failure is logged, not thrown.
     */
    public static void remove(final String entityName, final String entityId) {
        try {
            runInTransaction(new TransactionRunner() {
                @Override
                public void run() throws DataException {
                    SerializationModel.deleteSerializedEntity(entityName, entityId);
                }
            });
        }
        catch (Exception e) {
            LOGGER.error("ERROR", "Fail to remove the serialized entity (" + entityName + ", " + entityId + ")", e);
        }
    }

    /**
     * Same as the string form but takes the name and id from the entity; a null entity is logged
     * and ignored.
     */
    public static void remove(final DynamicEntity entity) {
        if (entity == null) {
            LOGGER.info("Cannot remove a null entity from serialization store");
            return;
        }

        try {
            runInTransaction(new TransactionRunner() {
                @Override
                public void run() throws DataException {
                    SerializationModel.deleteSerializedEntity(entity.getEntityName(), entity.getId());
                }
            });
        }
        catch (Exception e) {
            LOGGER.error("ERROR", "Fail to remove the serialized entity", e);
        }

    }

    /**
     * Accepts both stored forms: a bare DynamicEntity as serialize produces it, and an
     * EntityCacheWrapper as putEntityCacheWrapper stores it. Anything else, including a failed
     * read, gives null.
     */
    public static DynamicEntity deserialize(SerializedEntity serializedEntity) {
        Object o = deserializeObject(serializedEntity);
        if (o instanceof DynamicEntity) {
            return (DynamicEntity) o;
        }
        else if (o instanceof EntityCacheWrapper) {
            return ((EntityCacheWrapper) o).getMainEntity();
        }
        return null;
    }

    /**
     * Null input, null content, an IOException or an unknown class all yield null instead of an
     * exception, and the stream is closed in finally whatever the outcome.
     */
    public static Object deserializeObject(SerializedEntity serializedEntity) {
        if (serializedEntity == null) {
            LOGGER.info("Cannot deserialize a null serializedEntity");
            return null;
        }
        if (serializedEntity.getSerializedContent() == null) {
            LOGGER.info("SerializedContent is null. EntityName=" + serializedEntity.getTargetEntity() + ", id=" + serializedEntity.getTargetId());
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(serializedEntity.getSerializedContent()));
            return in.readObject();
        }
        catch (IOException e) {
            LOGGER.warn(
                "WARN",
                "IOException when deserializing entity. EntityName=" + serializedEntity.getTargetEntity()
                    + ", id=" + serializedEntity.getTargetId(),
                e);
            return null;
        }
        catch (ClassNotFoundException e) {
            LOGGER.warn(
                "WARN",
                "ClassNotFoundException when deserializing entity. EntityName="
                    + serializedEntity.getTargetEntity()
                    + ", id="
                    + serializedEntity.getTargetId(),
                e);
            return null;
        }
        finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Only DynamicEntityImp instances are accepted; other DynamicEntity implementations return
     * null even if they are Serializable.
     */
    public static byte[] serialize(DynamicEntity entity) {
        if (entity == null) {
            LOGGER.info("Cannot serialize a null entity");
            return null;
        }
        if (!(entity instanceof DynamicEntityImp)) {
            LOGGER.info("entity is not a DynamicEntityImp, cannot serialized.");
            return null;
        }
        return serializeObject(entity);
    }

    /**
     * Produces the standard Java serialization bytes of the object; null input, a non-Serializable
     * object or an IOException all return null.
     */
    public static byte[] serializeObject(Object o) {
        if (o == null) {
            LOGGER.info("Cannot serialize a null object");
            return null;
        }
        if (!(o instanceof Serializable)) {
            LOGGER.info("entity is not a Serializable, cannot serialized.");
            return null;
        }
        ObjectOutputStream out = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(o);
            return bos.toByteArray();
        }
        catch (IOException e) {
            LOGGER.warn("WARN", "IOException when deserializing entity. object=" + o, e);
            return null;
        }
        finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * One unit of database work handed to runInTransaction; a DataException thrown from run
     * triggers rollback when this class started the transaction.
     */
    private interface TransactionRunner {
        public void run() throws DataException;
    }

    // Failures are rolled back and passed on to the caller.
    private static void runInTransaction(TransactionRunner runner) throws DataException {
        // newTx is true only when a UserTransaction exists and is not already active. For example,
        // with an active caller transaction the work joins it and commit or rollback stays with
        // the caller; with no UserTransaction at all, nothing is begun or committed here.
        boolean newTx = false;
        UserTransaction utx = null;
        utx = TransactionManager.getUserTransaction();
        try {
            // getStatus sits inside the try, so a failure reading the status also ends as a
            // DataException, with newTx still false so no rollback is attempted.
            newTx = utx != null && utx.getStatus() != Status.STATUS_ACTIVE;
            beginTran(newTx, utx);
            runner.run();
            commitTran(newTx, utx);
        }
        catch (Exception e) {
            // If the rollback itself throws, that DataException propagates in place of the wrapped
            // one below.
            rollback(newTx, utx);
            throw new DataException("000001", "Failed to run the serialization work", e);
        }
    }

    /**
     * The begin, commit and rollback helpers act only when runInTransaction started the
     * transaction, so a joined outer transaction is never ended here.
     */
    private static void beginTran(boolean newTx, UserTransaction utx) throws DataException {
        if (newTx) {
            TransactionManager.begin(utx);
        }
    }

    private static void commitTran(boolean newTx, UserTransaction utx) throws DataException {
        if (newTx) {
            TransactionManager.commit(utx);
        }
    }

    private static void rollback(boolean newTx, UserTransaction utx) throws DataException {
        if (newTx) {
            TransactionManager.rollback(utx);
        }
    }

    /**
     * Passes the day count unchanged to the age-based delete in one transactional unit; failures
     * are logged only.
     */
    public static void cleanUpSerializedEntityDaysBefore( final long cleanUpSerializedEntityDaysBefore) {
        try {
            runInTransaction(new TransactionRunner() {
                @Override
                public void run() throws DataException {
                    SerializationModel.deleteSerializedEntityByDaysBefore(cleanUpSerializedEntityDaysBefore);
                }
            });
        }
        catch (Exception e) {
            LOGGER.error("ERROR", "Fail to remove the serialized entity", e);
        }
    }

}
