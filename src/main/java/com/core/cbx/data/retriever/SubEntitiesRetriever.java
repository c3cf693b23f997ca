/*
 * Fills the related fields of one parent entity definition's loaded instances. `retrieve` walks
 * the field definitions and picks a `FieldRetriever` for each selected field. Each retriever gets
 * the shared connection, context and main restriction, plus the entity path extended by this
 * parent and field, and then runs. After that, codelist fields may be loaded through a synthetic
 * collection field that links to CodelistLinkInfo. Parents are marked as full entities only when
 * all four fetch flags are on. The criterion and the flags have to be set before `retrieve`.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.keyvalue.MultiKey;

public class SubEntitiesRetriever {
    protected final CNTLogger logger = LogFactory.getLogger(getClass());
   private Criterion criterion;
    private final Connection connection;
    private final List<InnerJoinCriterion.PathInfo> entityPath;
    private final EntityDefinition parentEntityDef;
    private final Map<String, DynamicEntity> parentEntities;
    private final Restriction mainRestriction;
    private final Map<MultiKey, Object> context;
    
    private boolean fetchChild = true;
    private boolean fetchCodeListField = true;
    private boolean fetchLinkedField = true;
    private boolean fetchFullLinkedField = true;
    
    
    /**
     * Single-header run: the main restriction is id equal to the header's id, and a fresh context
     * holds only the header. The definition is the latest version of the header's entity name.
     */
    public SubEntitiesRetriever(Connection conn, DynamicEntity headerEntity) throws DataException {
        Map<String, DynamicEntity> parentEntities = new HashMap<String, DynamicEntity>();
        parentEntities.put(headerEntity.getId(), headerEntity);

        this.connection = conn;
        this.entityPath = new ArrayList<InnerJoinCriterion.PathInfo>();
        this.parentEntityDef = EntityDefManager
                .getLatestEntityDefinition(headerEntity.getEntityName());
        this.parentEntities = parentEntities;
        this.mainRestriction = Restriction.eq("id", headerEntity.getId());
        this.context = new HashMap<MultiKey, Object>();
        this.context.put(new MultiKey(headerEntity.getEntityName(), "id", headerEntity.getId()), headerEntity);
    }

    /**
     * The path is copied, so later additions here never reach the caller's list; the parent map
     * and context are shared by reference, so results stay visible to the caller.
     */
    protected SubEntitiesRetriever(Connection conn, List<InnerJoinCriterion.PathInfo> entityPath,
            EntityDefinition parentEntityDef, Map<String, DynamicEntity> parentEntities,
            Restriction mainRestriction, Map<MultiKey, Object> context) {
        this.connection = conn;
        this.entityPath = new ArrayList<InnerJoinCriterion.PathInfo>(entityPath);
        this.parentEntityDef = parentEntityDef;
        this.parentEntities = parentEntities;
        this.mainRestriction = mainRestriction;
        this.context = context;
    }

    public void retrieve() throws DataException {
        List<FieldDefinition> parentFieldDefs = this.parentEntityDef.getFieldDefinitions();
        
        // Each field gets a fresh retriever, and fields are processed in definition order.
        for (FieldDefinition parentFieldDef : parentFieldDefs) {
            FieldRetriever fieldRetriever = getFieldRetriever(parentFieldDef);
            if (fieldRetriever == null) {
                continue;
            }

            List<InnerJoinCriterion.PathInfo> parentPath;
            
            // A new path per field keeps sibling fields from seeing each other's step; example: at
            // the top level, field "items" yields a path of just (parent definition, items).
            parentPath = new ArrayList<InnerJoinCriterion.PathInfo>(entityPath);
            parentPath.add(new InnerJoinCriterion.PathInfo(this.parentEntityDef, parentFieldDef));

            fieldRetriever.setConnection(this.connection);
            fieldRetriever.setContext(this.context);
            fieldRetriever.setMainRestriction(this.mainRestriction);
            fieldRetriever.setParentPath(parentPath);
            
            fieldRetriever.setFetchChild(this.fetchChild);
            fieldRetriever.setFetchFullLinkedField(this.fetchFullLinkedField);
            
            fieldRetriever.retrieve(this.parentEntities);
        }
        
        // The label lets `break` skip codelist loading. With a denied or select list, only
        // selected codelist-type fields are gathered, and none means skip; otherwise
        // `CodelistFieldRetriever.canProcess` decides, and the field list stays empty.
        codelist: if (this.fetchCodeListField) {
        	boolean needRetrieveCodelistField = Boolean.TRUE;
        	List<String> codelistFields = new ArrayList<String>();
            if(criterion != null && 
                    (CollectionUtils.isNotEmpty(criterion.getDeniedFields()) || CollectionUtils.isNotEmpty(criterion.getSelectFields()))) {
            	
            	for(FieldDefinition fieldDef : parentFieldDefs)
            	{
            		String fieldId = fieldDef.getFieldId();
            		// Example: select list ["status", "name"] where only status is a codelist
            		// gives ["status"].
            		if(EntityDefModel.isCodelistDataType(fieldDef.getDataType()) && isFieldSelected(fieldId))
            		{
            			codelistFields.add(fieldId);
            		}
            	}
            	
            	if(CollectionUtils.isEmpty(codelistFields)){
            		needRetrieveCodelistField = Boolean.FALSE;
            	}
            }else
            {
            	needRetrieveCodelistField = CodelistFieldRetriever.canProcess(parentEntityDef);
            }
            
            if(!needRetrieveCodelistField){
            	break codelist;
            }
            
            List<InnerJoinCriterion.PathInfo> parentPath = new ArrayList<InnerJoinCriterion.PathInfo>(entityPath);
            // Synthetic definition describing a collection of CodelistLinkInfo rows joined by
            // refId; it is not among the parent definition's fields.
            FieldDefinition fieldDef = new FieldDefinition();
            fieldDef.setEntityLookup("CodelistLinkInfo");
            fieldDef.setEntityLookupKey("refId");
            fieldDef.setFieldType("collection");
            fieldDef.setProductField(Boolean.TRUE);
            InnerJoinCriterion.PathInfo pathInfo = new InnerJoinCriterion.PathInfo(parentEntityDef, fieldDef);
            parentPath.add(pathInfo);

            CodelistFieldRetriever codelistFieldRetr = new CodelistFieldRetriever();
            codelistFieldRetr.setConnection(this.connection);
            codelistFieldRetr.setContext(this.context);
            codelistFieldRetr.setMainRestriction(this.mainRestriction);

            codelistFieldRetr.setFetchChild(this.fetchChild);
            codelistFieldRetr.setFetchFullLinkedField(this.fetchFullLinkedField);
            
            codelistFieldRetr.setParentPath(parentPath);
            codelistFieldRetr.setSelectFields(codelistFields);
            codelistFieldRetr.retrieve(this.parentEntities);
        }
        
        // Any flag being false leaves each entity's full marker unchanged rather than clearing it.
        if(fetchChild && fetchCodeListField && fetchLinkedField && fetchFullLinkedField)
        {
        	for (Map.Entry<String, DynamicEntity> entry : this.parentEntities.entrySet()) 
			{
				DynamicEntity entity = entry.getValue();
				if (entity != null)
					entity.setFullEntity(true);
			}
        }

    }

    private FieldRetriever getFieldRetriever(FieldDefinition fieldDef) {
        // Turning off linked fields disables every field retriever, including collections.
        if (!fetchLinkedField) {
            return null;
        }

        if (! isFieldSelected(fieldDef.getFieldId())) {
            return null;
        }
        
        // Collection fields are tested first and also need `fetchChild`; the checks are exclusive,
        // in this order.
        if (CollectionFieldRetriever.canProcess(fieldDef)) {
            if (this.fetchChild) {
                return new CollectionFieldRetriever();
            } else {
                return null;
            }
        } else if (EntityFieldRetriever.canProcess(fieldDef)) {
            return new EntityFieldRetriever();
        } else if (EntityDynamicFieldRetriever.canProcess(fieldDef)){
            return new EntityDynamicFieldRetriever();
        }else{
        	return null;
        }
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

    public void setCriterion(Criterion criterion) {
        this.criterion = criterion;
    }
    
    /**
     * A denied list beats a select list, and empty lists set no limit. Example: denied ["a"] with
     * select ["a", "b"] gives "a" false, "b" true and "c" false.
     */
    private boolean isFieldSelected(String fieldId) {
        boolean result = true;
        
        if(criterion != null) {
            List<String> deniedFields = criterion.getDeniedFields();
            List<String> selectFields = criterion.getSelectFields();
            
            if(CollectionUtils.isNotEmpty(deniedFields) &&  deniedFields.contains(fieldId)) {
                result = false;
            } else if(CollectionUtils.isNotEmpty(selectFields) && !selectFields.contains(fieldId)) {
                result = false;
            }
        }
        
        return result;
    }
}
