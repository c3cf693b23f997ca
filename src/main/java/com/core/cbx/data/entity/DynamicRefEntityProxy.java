/*
 * Lazily loads a referenced entity by name and id the first time data beyond its id is needed;
 * every other call is forwarded by the base proxy to the loaded object. Loading tries a cached
 * full entity first, then a header read by id, and otherwise substitutes a blank entity carrying
 * the id. A found entity is cut down to a header by removing its child collection fields. The id
 * is fixed at construction, so asking for it never triggers a load.
 */
package com.core.cbx.data.entity;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;

public class DynamicRefEntityProxy extends EntityFieldProxy {
    private static final CNTLogger LOGGER = LogFactory.getLogger(DynamicRefEntityProxy.class);
    private static final long serialVersionUID = 1L;
    private final String id;

    public DynamicRefEntityProxy(String entityName, String id) {
        this.entityName = entityName;
        this.id = id;
        LOGGER.debug(System.identityHashCode(this) + "create entity proxy for: " + entityName + "," + id +
                " for " + parentEntityName + "." + parentFieldId);
    }

    @Override
    protected void initialize() {
        // Double-checked locking: the volatile flag lets loaded proxies skip the monitor, and the
        // second check inside stops two threads that both saw false from loading twice.
        if (!isProxyInitialized()) {
            synchronized (this) {
                if (!isProxyInitialized()) {
                    try {
                        LOGGER.debug(System.identityHashCode(this) + " Lazy load entity (Dynamic): " + entityName +
                                ", " + id + " for " + parentEntityName + "." + parentFieldId);
                        // first try to get from cache, for a main entity, full view only
                        object = DynamicEntityModel.loadFullEntityFromCache(entityName, id);

                        if (object == null) {
                            object = DynamicEntityModel.getEntityHeaderById(entityName, id);
                            // Only main entities get a cache build queued, and it runs
                            // asynchronously, so this call still uses the header while a later
                            // load of the same id may hit the cache.
                            if (EntityDefManager.isMainEntity(entityName)) {
                                // async build cache, try next time
                                DynamicEntityModel.asyncBuildEntityCache(entityName, id);
                            }
                        }
                        // Reached when neither lookup found the id; the blank entity keeps the
                        // proxy usable and reports the requested id.
                        if (object == null) {
                            object = DynamicEntityModel.createDynamicEntity(entityName); // not found create a blank one
                            object.setId(id);
                        } else {
                            //get a header only entity
                            EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
                            // Child names come from the latest definition, not the loaded entity's
                            // version, and are removed from a cached full entity as well as from a
                            // header.
                            for (String childFieldId : EntityDefModel.getChildrenNames(entityDef)) {
                                object.remove(childFieldId);
                            }
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("Error in loading entity", e);
                    }
                    // Set only after loading succeeds, so an exception leaves it false and the
                    // next call retries the whole load.
                    isProxyInitialized = true;
                }
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return new StringBuilder(this.getClass().getName()).append("@")
                .append(Integer.toHexString(System.identityHashCode(this))).append("[")
                .append("entityName=").append(this.entityName).append(",")
                .append("id=").append(this.id).append(",")
                .append("isProxyInitialized=").append(this.isProxyInitialized).append("]")
                .toString();
    }

    @Override
    public DynamicEntity clone() {
        DynamicRefEntityProxy result = new DynamicRefEntityProxy(entityName, id);
        result.parentEntityName = this.parentEntityName;
        result.parentFieldId = this.parentFieldId;
        // The loaded object reference is shared, not copied, so cloning a loaded proxy gives a
        // loaded clone that does not read storage again.
        result.isProxyInitialized = this.isProxyInitialized;
        result.object = this.object;
        return result;
    }
}
