/*
 * Loads the entities that match a criterion and then fills in their related fields. `retrieveList`
 * runs the ACL-filtered query through `EntityRetrieverUtils` and indexes the results by id. It
 * registers each result in a context map and hands them to `SubEntitiesRetriever` along with the
 * four fetch flags. Last, it resolves the internal-reference fields that the field retrievers
 * queued in that same context. The context is shared by reference with every sub retriever, and
 * `setContext` lets a caller share it across several retrievers. `retrieveList` reads the
 * criterion, which only the criterion constructor or `setCriterion` provides.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicRefEntityProxy;
import com.core.cbx.data.entity.EntityFieldProxy;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class EntityRetriever {
    /**
     * Key of the list where `EntityFieldRetriever` queues parents whose internal-reference fields
     * wait for `assignInternalReference`; it is a MultiKey so it fits in the same map as entity
     * keys.
     */
    protected static final MultiKey CONTEXT_KEY_INTERNAL_REF_ENTITIES = new MultiKey("internalRefEntities", "");
    protected final CNTLogger logger = LogFactory.getLogger(getClass());
    private final Connection connection;
    private final EntityDefinition entityDef;
    /**
     * Holds entities and proxies under (entity name, "id", id) keys, plus the internal-reference
     * list under its own key.
     */
    private Map<MultiKey, Object> context = new HashMap<MultiKey, Object>();
    private Criterion criterion = null;

    /**
     * Passed on to `SubEntitiesRetriever`; parents are flagged as full entities only when all four
     * are true.
     */
    private boolean fetchChild = true;
    private boolean fetchCodeListField = true;
    private boolean fetchLinkedField = true;
    private boolean fetchFullLinkedField = true;
    
    
    /*
     * 
     * Constructors
     */
    public EntityRetriever(Connection conn, Criterion criterion) {
        // The entity definition comes from the criterion itself; the other constructors leave the
        // criterion null until `setCriterion` is called.
        this.connection = conn;
        this.entityDef = criterion.getEntityDef();
        this.criterion = criterion;
    }

    public EntityRetriever(Connection conn, EntityDefinition entityDef) {
        this.connection = conn;
        this.entityDef = entityDef;
    }

    public EntityRetriever(Connection conn, String entityName) throws DataException {
        this.connection = conn;
        // Uses the latest definition version, while the next constructor pins an explicit one.
        this.entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
    }
    
    public EntityRetriever(Connection conn, String entityName, Integer entityVer)
            throws DataException {
        this.connection = conn;
        this.entityDef = EntityDefManager.getEntityDefinition(entityName, entityVer);
    }
    
    /*
     * 
     * Main methods
     */
    public DynamicEntity retrieve() throws DataException {
        // Returns the first entity in query order, or null when nothing matches.
        List<DynamicEntity> list = this.retrieveList();
        if (CollectionUtils.isEmpty(list))
            return null;
        else
            return list.get(0);
    }

    public List<DynamicEntity> retrieveList() throws DataException {
        // The original restrictions are cloned, so that combining them for the sub retrievals
        // never changes the criterion's own restriction objects.
        List<Restriction> origRestrictions = criterion.getOrigRestrictions();
        
        Restriction mainRestriction = null;

        if (origRestrictions != null && origRestrictions.size() > 0) {
        	
        	// several restrictions: combine copies with AND
            if(origRestrictions.size() > 1)
            {
            	List<Restriction> mRestrictions = new ArrayList<Restriction>(origRestrictions.size());
        		for(Restriction restriction : origRestrictions)
        		{
        			mRestrictions.add(restriction.clone());
        		}
        		mainRestriction = Restriction.and(mRestrictions);
            }
        	else{//only one restriction
        		mainRestriction = origRestrictions.get(0).clone();
        	}
          
           
        }

        // The top-level query uses the criterion directly; `mainRestriction` only scopes the sub
        // retrievals.
        List<DynamicEntity> list = EntityRetrieverUtils.retrieveEntitiesWithAclApplied(connection,
                criterion);

        // A null or empty result returns at once, so sub retrieval and internal references are
        // skipped.
        if (CollectionUtils.isEmpty(list))
            return list;
        
        String entityName = this.entityDef.getEntityName();

        // Keyed by id: entities sharing an id collapse to the last one here, though the returned
        // list still holds them all.
        Map<String, DynamicEntity> entitiesMap = new HashMap<String, DynamicEntity>();
        boolean isMainEntity = EntityDefManager.isMainEntity(entityName);
        for (DynamicEntity e : list) {
            entitiesMap.put(e.getId(), e);
            
            if (isMainEntity) {
                // Main entities keep their own reference under "$mainReference".
                e.putValue("$mainReference", e.getReference());
            }

            // Registering every result lets references from sub fields resolve to these instances
            // rather than new proxies.
            this.context.put(new MultiKey(entityName, "id", e.getId()), e);
        }

        // An empty path marks the top level; each `SubEntitiesRetriever` extends it per field.
        List<InnerJoinCriterion.PathInfo> entityPath = new ArrayList<InnerJoinCriterion.PathInfo>();

        SubEntitiesRetriever subEntitiesRetriever = 
            new SubEntitiesRetriever(connection, entityPath, this.entityDef, entitiesMap, mainRestriction, context);
        
        subEntitiesRetriever.setCriterion(this.criterion);
        subEntitiesRetriever.setFetchChild(this.fetchChild);
        subEntitiesRetriever.setFetchCodeListField(this.fetchCodeListField);
        subEntitiesRetriever.setFetchFullLinkedField(this.fetchFullLinkedField);
        subEntitiesRetriever.setFetchLinkedField(this.fetchLinkedField);
        
        // This step must finish before internal references are assigned, because it is what fills
        // the queue and the context they read.
        subEntitiesRetriever.retrieve();
        
        // Assign internal reference
        assignInternalReference();
        
        return list;
    }
    
    /**
     * For each queued parent, uses that parent's own entity name and version to find every
     * internal-reference field, looks up the target in the context, and otherwise creates a
     * dynamic reference proxy and stores it for reuse. When the id is blank and nothing is keyed
     * under it, the field is set to null.
     */
    private void assignInternalReference() throws DataException{
        List<DynamicEntity> internalRefEntities =  (List<DynamicEntity>) context.get(EntityRetriever.CONTEXT_KEY_INTERNAL_REF_ENTITIES);
        
        if(internalRefEntities != null) {
            for(DynamicEntity parentEntity : internalRefEntities) {
                EntityDefinition entityDef = EntityDefManager.getEntityDefinition(parentEntity.getEntityName(), parentEntity.getEntityVersion());
                for(FieldDefinition fieldDef : EntityDefModel.getEntityFieldDefinitions(entityDef)) {
                    if(EntityDefManager.isInternalReferenceEntityField(fieldDef)) {
                        Object childEntity = parentEntity.get(fieldDef.getFieldId());
                        String childEntityId = null;
                        if (childEntity instanceof DynamicEntity) {
                            childEntityId = ((DynamicEntity) childEntity).getId();
                        } else if (childEntity instanceof String) {
                            childEntityId = (String) childEntity;
                        }
                        
                        // The lookup entity name from the field definition forms the key, matching
                        // how `EntityFieldRetriever` keys context entries.
                        MultiKey objKey = new MultiKey(fieldDef.getEntityLookup(), "id", childEntityId);
                        
                        DynamicEntity lookupEntity = (DynamicEntity) context.get(objKey);
                        
                        if(lookupEntity == null && StringUtils.isNotBlank(childEntityId)) {
                            lookupEntity = new DynamicRefEntityProxy(fieldDef.getEntityLookup(), childEntityId);
                            ((EntityFieldProxy) lookupEntity).setParentFieldDef(fieldDef);
                            context.put(objKey, lookupEntity);                          
                        }
                        
                        parentEntity.put(fieldDef.getFieldId(), lookupEntity);
                    }
                }
        
            }
        }
    }

    /**
     * Replaces the map entirely; call it before `retrieveList` for the shared map to take effect.
     */
    public void setContext(Map<MultiKey, Object> context) {
        this.context = context;
    }

    public void setFetchChild(boolean fetchChild) {
        this.fetchChild = fetchChild;
    }

    public void setFetchCodeListField(boolean fetchCodeListField) {
        this.fetchCodeListField = fetchCodeListField;
    }

    public void setFetchLinkedField(boolean fetchLinkedField) {
        this.fetchLinkedField = fetchLinkedField;
    }


    public void setFetchFullLinkedField(boolean fetchFullLinkedField) {
        this.fetchFullLinkedField = fetchFullLinkedField;
    }
    
    public Criterion getCriterion() {
        return criterion;
    }

    public void setCriterion(Criterion criterion) {
        this.criterion = criterion;
    }

}
