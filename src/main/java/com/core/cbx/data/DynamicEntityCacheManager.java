/*
 * Keeps prepared copies of dynamic entities in two layers, an in-memory cache reached through
 * GenericCacheManager and a serialized store reached through SerializationManager. Each layer can
 * be switched off by its own system property. put copies the entity, turns its outgoing references
 * into lightweight proxies, clears its change tracking and writes one wrapper to both layers.
 * getEntityCacheWrapper reads memory first, falls back to the serialized store and copies a hit
 * from there back into memory. remove drops an entry from both layers.
 */
package com.core.cbx.data;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicRefEntityProxy;
import com.core.cbx.data.entity.EntityCacheWrapper;
import com.core.cbx.data.entity.EntityFieldProxy;
import com.core.cbx.data.entity.SnapshotRefEntityProxy;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.SerializationManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public final class DynamicEntityCacheManager {

	/**
	 * Both switches are read from system properties on every call, so setting one at runtime
	 * affects the next lookup. BooleanUtils.toBoolean counts values such as "true", "yes" or "on"
	 * as set, and an unset property leaves the layer enabled.
	 */
	public static final String SYS_PROP_DISABLE_ENTITY_CACHE = "system.disableEntityCache";
	public static final String SYS_PROP_DISABLE_SERIALIZATION = "system.disableSerialization";

	private static final CNTLogger LOGGER = LogFactory.getLogger(DynamicEntityCacheManager.class);

	private DynamicEntityCacheManager() {
		// Uninitiable
	}

	/**
	 * Gives the in-memory region for an entity name. put, getEntityCacheWrapper and
	 * remove(DynamicEntity) use it, while remove(String, String) passes the name through
	 * unchanged.
	 */
	public static String getCacheName(String entityName) throws DataException {
		return StringUtils.defaultString(entityName);
	}

	/**
	 * Returns only the wrapper's main entity, and null both on a miss and on a failed load,
	 * because getEntityCacheWrapper swallows errors.
	 */
	public static DynamicEntity get(String entityName, String id) {
		EntityCacheWrapper wrapper = getEntityCacheWrapper(entityName, id);
		if (wrapper != null) {
			return wrapper.getMainEntity();
		}
		return null;
	}

	/**
	 * Get entity from cache (<b>caution: references of these entity are proxies, NOT full copy</b>)
	 */
	public static EntityCacheWrapper getEntityCacheWrapper(String entityName, String id) {
		try {
			long t = DateTime.now().getMilliseconds(TimeZone.getDefault());
			EntityCacheWrapper wrapper = null;
			// Memory is checked first. On a miss with serialization enabled, the stored wrapper is
			// loaded and written back to memory so the next lookup hits there. The write-back uses
			// the loaded main entity's name and id, not the arguments.
			if (isEntityCacheEnabled()) {
				wrapper = (EntityCacheWrapper) GenericCacheManager.getInstance().get(getCacheName(entityName), id);
			}
			if (wrapper == null && isSerializationEnabled()) {
				wrapper = SerializationManager.getEntityCacheWrapper(entityName, id);
				if (wrapper != null && isEntityCacheEnabled()) {
					GenericCacheManager.getInstance().put(
							getCacheName(wrapper.getMainEntity().getEntityName()),
							wrapper.getMainEntity().getId(), wrapper);
				}
			}
			LOGGER.debug("getEntityCacheWrapper() used: "
					+ (DateTime.now().getMilliseconds(TimeZone.getDefault()) - t) + "ms");
			return wrapper;
		} catch (Exception e) {
			LOGGER.warn("getEntityCacheWrapper()", "Failed to load entity wrapper", e);
			return null;
		}
	}

	public static void put(DynamicEntity entity) {
		if (entity == null) {
			return;
		}
        try {
        	long t = DateTime.now().getMilliseconds(TimeZone.getDefault());
        	// The reference rewriting and the clearing of modified info below act on forCache,
        	// never on the caller's entity.
        	DynamicEntity forCache = DynamicEntityModel.deepCloneEntityBySerialization(entity);
        	// One context serves the whole recursive walk, so every reference to the same (entity
        	// name, id) in the tree ends up pointing at one shared object.
        	Map<MultiKey, DynamicEntity> context = new HashMap<MultiKey, DynamicEntity>();
        	resetReferenceEntityProxyForCache(forCache, context);
        	// Runs after the rewrite so that it also covers the fields just replaced with proxies.
        	forCache.clearAllModifiedInfo();
        	EntityCacheWrapper wrapper = new EntityCacheWrapper(forCache);
			if (isEntityCacheEnabled() && entity != null) {
	        	// Both layers receive the same wrapper, keyed in memory by the original entity's
	        	// name and id. Errors are only logged, so callers are never told that caching
	        	// failed.
	        	GenericCacheManager.getInstance().put(getCacheName(entity.getEntityName()), entity.getId(), wrapper);
	        }
			if (isSerializationEnabled() && entity != null) {
	        	SerializationManager.putEntityCacheWrapper(wrapper);
	        }
        	LOGGER.debug("Put into cache used: "
        			+ (DateTime.now().getMilliseconds(TimeZone.getDefault()) - t) + "ms");
		} catch (Exception e) {
			LOGGER.error("put()", "Failed to put entity into cache", e);
		}
	}

	/**
	 * Walks the entity's definition and replaces each non-internal reference field with a proxy,
	 * recursing into child collections. Attachment and image references are left as they are. A
	 * field that already holds a proxy of the matching kind is re-initialised instead of replaced.
	 */
	private static void resetReferenceEntityProxyForCache(
            DynamicEntity entity, Map<MultiKey, DynamicEntity> context)
	        throws DataException {
	    EntityDefinition entityDef = EntityDefManager.getEntityDefinition(
	            entity.getEntityName(), entity.getEntityVersion());
	    // Registers the entity itself before visiting its fields, so a reference from deeper in
	    // the tree back to this entity receives the entity object rather than a new proxy.
	    context.put(new MultiKey(entity.getEntityName(), entity.getId()), entity);

	    for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
	        if (EntityDefModel.isEntityType(fieldDef.getFieldType())
	                && !EntityDefManager.isInternalReferenceEntityField(fieldDef)) {
	            // Fields whose lookup entity belongs to the "attachment" module keep their full
	            // value.
	            if (StringUtils.isNotEmpty(fieldDef.getEntityLookup())
	                    && StringUtils.equals(
	                            EntityDefManager.getModuleCodeByEntityName(fieldDef.getEntityLookup()),
	                            "attachment")) {
	                // No need to reset reference for Attachment/Image
	                LOGGER.debug("No need to reset reference for Attachment/Image");
	                continue;
	            }

	            DynamicEntity headerEntity = entity.getEntity(fieldDef.getFieldId());
	            if (EntityDefManager.isSnapshotReferenceEntityField(fieldDef)
	                    && headerEntity instanceof SnapshotRefEntityProxy) {
	                ((EntityFieldProxy) headerEntity).reInitializeProxy();
	            } else if (!EntityDefManager.isSnapshotReferenceEntityField(fieldDef)
	                    && headerEntity instanceof DynamicRefEntityProxy) {
	                ((EntityFieldProxy) headerEntity).reInitializeProxy();
	            } else if (headerEntity != null) {
	                // The key pairs the field's lookup entity name with the referenced id. A
	                // second field referring to the same record therefore reuses the object
	                // already stored under that key.
	                MultiKey objKey = new MultiKey(
	                        fieldDef.getEntityLookup(), headerEntity.getId());
	                DynamicEntity proxy = context.get(objKey);

	                String lookupEntityName = fieldDef.getEntityLookup();
	                // When the context already holds an entry for this key, the field takes that
	                // entry and no new proxy is built.
	                if (proxy == null) {
	                    if (EntityDefManager.isSnapshotReferenceEntityField(fieldDef)) {
	                        proxy = new SnapshotRefEntityProxy(
	                                fieldDef.getEntityLookup(), headerEntity.getId(),
	                                headerEntity.getReference(),
	                                headerEntity.getString("$mainReference"),
	                                headerEntity.getVersion());
	                    } else {
	                        // For dynamic entity fields the target type is read from a sibling
	                        // field. For example, a field "supplier" takes its type from
	                        // "supplierEntity".
	                        if (EntityDefModel.isEntityDynamicFieldType(fieldDef.getFieldType())) {
	                            lookupEntityName = entity.getString(fieldDef.getFieldId() + "Entity");
	                        }
	                        proxy = new DynamicRefEntityProxy(lookupEntityName, headerEntity.getId());
	                    }

	                    ((EntityFieldProxy) proxy).setParentFieldDef(fieldDef);
	                }
	                entity.put(fieldDef.getFieldId(), proxy);

	                // Records the proxy, or the reused object, so later fields and children
	                // pointing at the same record share it.
	                context.put(objKey, proxy);
	            }
	        } else if (EntityDefModel.isChildrenType(fieldDef.getFieldType())) {
	            // Children are walked with the same context, so references are shared across the
	            // whole tree and not just within one level.
	            Collection<DynamicEntity> children = entity.getEntityCollection(fieldDef.getFieldId());
	            if (children != null) {
	                for (DynamicEntity child : children) {
	                    resetReferenceEntityProxyForCache(child, context);
	                }
	            }
	        }
	    }
	}

	public static void remove(DynamicEntity entity)  throws DataException {
    	if (isEntityCacheEnabled() && entity != null) {
        	GenericCacheManager.getInstance().remove(getCacheName(entity.getEntityName()), entity.getId());
    	}
    	if (isSerializationEnabled() && entity != null) {
        	SerializationManager.remove(entity.getEntityName(), entity.getId());
    	}
    }

	/**
	 * Unlike remove(DynamicEntity), the entity name is used directly as the region name, without
	 * getCacheName.
	 */
	public static void remove(String entityName, String id)  throws DataException {
    	if (isEntityCacheEnabled()) {
        	GenericCacheManager.getInstance().remove(entityName, id);
    	}
    	if (isSerializationEnabled()) {
        	SerializationManager.remove(entityName, id);
    	}
    }

    /**
     * Enabled unless the property parses as true.
     */
    private static boolean isEntityCacheEnabled() {
    	return !BooleanUtils.toBoolean(System.getProperty(SYS_PROP_DISABLE_ENTITY_CACHE));
    }

    private static boolean isSerializationEnabled() {
    	return !BooleanUtils.toBoolean(System.getProperty(SYS_PROP_DISABLE_SERIALIZATION));
    }

}
