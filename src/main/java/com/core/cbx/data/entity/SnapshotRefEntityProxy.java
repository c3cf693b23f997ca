/*
 * Lazily loads a referenced entity as it was at a given version, identified by reference number
 * and version, and for child entities also by their main entity's reference. Reference and version
 * come from constructor values, and the id does too until loading, so only other calls read
 * storage. Loading reads the target's isForReference field by id and then picks either the latest
 * full entity or a versioned snapshot. A failed lookup yields a blank entity stamped with id,
 * refNo and version. Reinitializing is refused for reference-only entities and for superseded main
 * entity versions, which keep their loaded data.
 */
package com.core.cbx.data.entity;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class SnapshotRefEntityProxy extends EntityFieldProxy {
    private static final CNTLogger LOGGER = LogFactory.getLogger(SnapshotRefEntityProxy.class);

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String refNo;
    private final String mainEntityRef;
    /**
     * Set to -1 for a null version; initialize treats -1 as having no version, and getVersion then
     * reports -1.
     */
    private final long version;

    /**
     * Fixed at construction; it selects the main or child snapshot lookup and decides whether the
     * isLatest rule in reInitializeProxy applies.
     */
    private final boolean isMainEntity;

    public SnapshotRefEntityProxy(String entityName, String id, String refNo, String mainDocRef, Long version) {
        this.entityName = entityName;
        this.id = id;
        this.refNo = refNo;
        this.mainEntityRef = mainDocRef;
        if (version != null) {
            this.version = version;
        } else {
            this.version = -1L;
        }
        this.isMainEntity = EntityDefManager.isMainEntity(entityName);
        LOGGER.debug(System.identityHashCode(this) + " create snapshot entity proxy for: "
                + entityName + ", " + refNo + "," + version + " for " + parentEntityName + "." + parentFieldId);
    }

    @Override
    public void reInitializeProxy() {
        synchronized (this) {
            if (isProxyInitialized) {
                if (object.isForReference()) {
                    // entities loaded for reference are kept as they are
                    LOGGER.debug("Not to reInitialize isForReference=TRUE entity");
                    return;
                }
                // Because the default is TRUE, an entity with no isLatest value counts as latest
                // and is dropped and reloaded.
                if (isMainEntity && !object.getBoolean("isLatest", Boolean.TRUE)) {
                    LOGGER.debug("Old version main entity, no need to reload");
                    return;
                }
                // reload
                LOGGER.debug("reInitializeProxy() " + System.identityHashCode(this));
                object = null;
                isProxyInitialized = false;
            }
        }
    }

    @Override
    protected void initialize() {
        if (!isProxyInitialized()) {
            synchronized (this) {
                if (!isProxyInitialized()) {
                    try {
                        LOGGER.debug(System.identityHashCode(this) + " Lazy load entity (Snapshot): " + entityName +
                                ", " + id + "," + refNo + "," + version + " for " + parentEntityName + "." + parentFieldId);

                        Map<String, Object> isForRefMap = DynamicEntityModel.
                                findUniqueSimpleFieldsBy(entityName, "id", id, Arrays.asList("isForReference"));
                        // A null map or missing value gives false, so the versioned path is taken
                        // unless the entity is flagged for reference.
                        boolean isForRef = MapUtils.getBooleanValue(isForRefMap, "isForReference", Boolean.FALSE);

                        // Example: with a null version, version is -1, and the latest full entity
                        // is loaded by id alone, without using refNo.
                        if (isForRef == true || version == -1) {
                            // just load latest full entity
                            object = DynamicEntityModel.getFullEntity(entityName, id);
                        } else {
                            if (isMainEntity) {
                                object = DynamicEntityModel.getMainEntityByRefAndVersion(entityName, refNo, version);
                            } else {
                                // Child lookups take the main entity's reference and the version
                                // together with the child's own refNo.
                                object = DynamicEntityModel.getChilEntityByRefAndVersion(entityName,
                                        mainEntityRef, version, refNo);
                            }
                        }

                        if (object == null) {
                            LOGGER.warn("WARN",
                                    System.identityHashCode(this) + " Failed to lazy load entity (Snapshot): "
                                            + entityName + ", " + id + "," + refNo + "," + version + " for " + parentEntityName + "." + parentFieldId);
                            object = DynamicEntityModel.createDynamicEntity(entityName); // not found create a blank one
                            object.setId(id);
                            // Stamping refNo and version keeps the blank entity consistent with
                            // what getReference and getVersion already report.
                            object.put("refNo", refNo);
                            object.put("version", version);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("Error in loading entity", e);
                    }
                    // Reached only if loading succeeded, so an exception leaves the flag false and
                    // the next call retries.
                    isProxyInitialized = true;
                }
            }
        }
    }

    @Override
    public String getId() {
        // Once loaded, the loaded entity's id is returned, and it reflects any setId made through
        // the proxy.
        if (object == null) {
            // avoid loading the object just for its id
            return this.id;
        }
        return object.getId();
    }

    @Override
    public String getReference() {
        return refNo;
    }

    @Override
    public Long getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return new StringBuilder(this.getClass().getName()).append("@")
                .append(Integer.toHexString(System.identityHashCode(this))).append("[")
                .append("entityName=").append(this.entityName).append(",")
                .append("id=").append(this.id).append(",")
                .append("refNo=").append(this.refNo).append(",")
                .append("refNo2=").append(this.mainEntityRef).append(",")
                .append("version=").append(this.version).append(",")
                .append("isProxyInitialized=").append(this.isProxyInitialized).append("]")
                .toString();
    }

    @Override
    public DynamicEntity clone() {
        // The long version is boxed again, so -1 passes through unchanged; the loaded object is
        // shared with the clone, not copied.
        SnapshotRefEntityProxy result = new SnapshotRefEntityProxy(entityName, id, refNo, mainEntityRef, version);
        result.parentEntityName = this.parentEntityName;
        result.parentFieldId = this.parentFieldId;
        result.isProxyInitialized = this.isProxyInitialized;
        result.object = this.object;
        return result;
    }
}
