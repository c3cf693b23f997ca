/*
 * Fills the single-entity reference fields of parent entities that are already loaded, one field
 * definition per retriever. `canProcess` picks the fields this class handles, and `retrieve` then
 * works in one of two modes depending on `fetchFullLinkedField`. In the light mode each raw stored
 * value is wrapped in a bare entity of the lookup type. In the full mode each id is resolved
 * against the shared context map, keyed by entity name, "id" and id. When nothing is found there,
 * the parent is queued for later internal-reference resolution, or it gets a snapshot proxy or a
 * dynamic reference proxy. Each new proxy is stored back in the context, so later parents that
 * point at the same id share it.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicRefEntityProxy;
import com.core.cbx.data.entity.EntityFieldProxy;
import com.core.cbx.data.entity.SnapshotRefEntityProxy;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang.StringUtils;

public class EntityFieldRetriever extends AbstractFieldRetriever {
    
    /**
     * True for entity-type fields except entity-dynamic ones;
     * `SubEntitiesRetriever.getFieldRetriever` sends those to `EntityDynamicFieldRetriever`
     * instead.
     */
    public static boolean canProcess(FieldDefinition parentFieldDef) {
        return EntityDefModel.isEntityType(parentFieldDef.getFieldType()) && 
        		!EntityDefModel.isEntityDynamicFieldType(parentFieldDef.getFieldType());
    }
    
    /**
     * Both modes read the field definition and the latest target definition once, then apply them
     * to every parent in the map.
     */
    public void retrieve(Map<String, DynamicEntity> parentEntities) throws DataException {
        FieldDefinition parentFieldDef = getParentFieldDefinition();
        EntityDefinition targetEntityDef = getTargetEntityDefinition();
        
        if(!this.fetchFullLinkedField) {
            assignEmptyEntityField(parentEntities, parentFieldDef, targetEntityDef); 
        } else {
            assignEntityFromContext(parentEntities, parentFieldDef, targetEntityDef);
        }
    }
    
    private EntityDefinition getTargetEntityDefinition() throws DataException {
        // Always the latest version of the lookup entity, whatever version the parent was stored
        // with.
        return EntityDefManager.getLatestEntityDefinition(getParentFieldDefinition().getEntityLookup());
    }
    
    // Get from context, otherwise populate the internal entity ref list or assign a reference proxy
    private Map<String,List<String>> assignEntityFromContext(Map<String, DynamicEntity> parentEntities, FieldDefinition parentFieldDef, EntityDefinition targetEntityDef) throws DataException {
        Map<String,List<String>> childParentIdMap = new HashMap<String, List<String>>();
        
        for (Map.Entry<String, DynamicEntity> entry : parentEntities.entrySet()) {
            DynamicEntity parentEntity = entry.getValue();
            String fieldId = parentFieldDef.getFieldId();
            String childEntityId = null;
            
            // The stored value may be a loaded entity or a raw id string; any other type leaves
            // the id null, and the parent is skipped.
            Object childEntity = parentEntity.get(parentFieldDef.getFieldId());
            if (childEntity instanceof DynamicEntity) {
                childEntityId = ((DynamicEntity) childEntity).getId();
            } else if (childEntity instanceof String) {
                childEntityId = (String) childEntity;
            }
            
            // A null or blank id leaves the parent's field exactly as it was.
            if (StringUtils.isBlank(childEntityId)) {
                continue;
            }
            
            // Same key shape that `EntityRetriever.retrieveList` uses for loaded top-level
            // entities, so a reference to an entity from the same run resolves to that very
            // instance.
            MultiKey objKey = new MultiKey(targetEntityDef.getEntityName(), "id", childEntityId);
            DynamicEntity contextRefEntity = (DynamicEntity) context.get(objKey);
            
            if (contextRefEntity != null) {
                parentEntity.put(parentFieldDef.getFieldId(), contextRefEntity);
            } else if(EntityDefManager.isInternalReferenceEntityField(parentFieldDef)) {
                // Internal-reference fields are deferred: the parent is queued in a shared list,
                // created on first use, and `EntityRetriever.assignInternalReference` resolves it
                // after every sub retrieval has run.
                List<DynamicEntity> internalRefEntities =  (List<DynamicEntity>) context.get(EntityRetriever.CONTEXT_KEY_INTERNAL_REF_ENTITIES);
                
                if(internalRefEntities == null) {
                    internalRefEntities = new ArrayList<DynamicEntity>();
                    context.put(EntityRetriever.CONTEXT_KEY_INTERNAL_REF_ENTITIES, internalRefEntities);
                }
                
                // A parent is queued once for each internal-reference field processed, so a parent
                // with two such fields appears twice.
                internalRefEntities.add(parentEntity);
            } else if(EntityDefManager.isSnapshotReferenceEntityField(parentFieldDef)) {
                // The snapshot proxy also takes three sibling values whose field ids are built
                // from this field id with the postfixes Ref, Ref2 and Ver.
                SnapshotRefEntityProxy proxy = new SnapshotRefEntityProxy(
                        targetEntityDef.getEntityName(), 
                        childEntityId,
                        parentEntity.getString(EntityDefModel.constructFieldIdByPostfix(fieldId, "Ref")),
                        parentEntity.getString(EntityDefModel.constructFieldIdByPostfix(fieldId, "Ref2")),
                        parentEntity.getLong(EntityDefModel.constructFieldIdByPostfix(fieldId, "Ver")));
                proxy.setParentFieldDef(parentFieldDef);
                
                parentEntity.put(fieldId, proxy);
                // Stored under the plain entity key, so any later field pointing at this id, in
                // any parent, gets this same proxy.
                context.put(objKey, proxy);
            } else {    
                // Fallback for ordinary references: a proxy holding only the entity name and id.
                EntityFieldProxy proxy = new DynamicRefEntityProxy(targetEntityDef.getEntityName(), childEntityId);
                proxy.setParentFieldDef(parentFieldDef);
                
                parentEntity.put(parentFieldDef.getFieldId(), proxy);
                context.put(objKey, proxy);
            }
        }
        
        return childParentIdMap;
    } 
    
    private void assignEmptyEntityField(Map<String, DynamicEntity> parentEntities, 
    		FieldDefinition parentFieldDef, EntityDefinition childEntityDef) throws DataException {
        // Light mode: no context lookups and no proxies; each parent is handled on its own.
        for (Map.Entry<String, DynamicEntity> entry : parentEntities.entrySet()) {
            DynamicEntity parentEntity = entry.getValue();
            assignEmptyEntityField(parentEntity, parentFieldDef);
        }
    }
    
    private void assignEmptyEntityField(DynamicEntity entity, FieldDefinition fieldDef) throws DataException {
    	// Null values and values that are already entities are left untouched, so running this
    	// twice changes nothing.
    	Object value = entity.get(fieldDef.getFieldId());
    	if(value == null || value instanceof DynamicEntity){
    		return;
    	}
    	
        String lookupEntity = fieldDef.getEntityLookup();
        String lookupKey = fieldDef.getEntityLookupKey();
    	// Example: lookup key "refNo" and stored value "X-7" turn the field into a new entity of
    	// the lookup type whose refNo is "X-7" and which has nothing else set.
    	DynamicEntity headerEntity = DynamicEntityModel.createDynamicEntity(lookupEntity);
    	headerEntity.put(lookupKey, value);
        entity.put(fieldDef.getFieldId(), headerEntity);
    }
    
}
