/*
 * Fills a children (collection) field for a whole batch of parent entities. Each parent first gets
 * an empty list. One ACL-checked query joined along parentPath then loads all children, and each
 * child is added to its parent's list. The loaded children are registered in the shared context
 * and handed to SubEntitiesRetriever, which continues the descent; for many-to-many fields it
 * stops at this level.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.security.DataSecurityUtil;
import com.core.cbx.security.acl.AuthorizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang.StringUtils;

public class CollectionFieldRetriever extends AbstractFieldRetriever {
	
	/**
	 * Used to pick this retriever for children-type fields.
	 */
	public static boolean canProcess(FieldDefinition parentFieldDef) {
		return EntityDefModel.isChildrenType(parentFieldDef.getFieldType());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void retrieve(Map<String,DynamicEntity> parentEntities) throws DataException {

		// With fetchChild off or no parents, the collection fields are left untouched rather than
		// set to empty lists.
		if(!fetchChild || MapUtils.isEmpty(parentEntities))
		{
			return;
		}
		
		FieldDefinition parentFieldDef = getParentFieldDefinition();
		EntityDefinition targetEntityDef = getTargetEntityDefinition();
		
		// Done before the query so parents with no matching children end up with an empty list,
		// and assignBackResultToParents can always add to an existing list.
		initializeParentChildField(parentFieldDef, parentEntities);
		
		InnerJoinCriterion criterion = prepareCriterion(parentFieldDef, targetEntityDef);
		
		// Domain and isForReference come from one arbitrary parent, so the batch is treated as
		// sharing both values.
		DynamicEntity parent = parentEntities.values().iterator().next();
		criterion.addRestriction(Restriction.eq("domainId", parent.getDomainId()));
		if (EntityDefManager.isFieldExists(parent.getEntityName(), "isForReference"))
		{
			criterion.addRestriction(Restriction.eq("isForReference", parent.isForReference()));
		}

		List<DynamicEntity> result = EntityRetrieverUtils.retrieveEntitiesWithAclApplied(connection,criterion);
		if(CollectionUtils.isEmpty(result))
		{
			return;
		}
		
		Map<String,DynamicEntity> childEntities = assignBackResultToParents(parentEntities, parentFieldDef,result);
		
		// A refer table marks a many-to-many link; its targets are loaded but their own children
		// are not.
		boolean isManyToMany = !StringUtils.isEmpty(parentFieldDef.getReferTable());

		SubEntitiesRetriever entityRetriever = new SubEntitiesRetriever(connection, parentPath, targetEntityDef, childEntities,mainRestriction, context);

		entityRetriever.setFetchChild(!isManyToMany);
		entityRetriever.setFetchFullLinkedField(fetchFullLinkedField);
		entityRetriever.retrieve();
	}
	
	private EntityDefinition getTargetEntityDefinition() throws DataException{
		return EntityDefManager.getLatestEntityDefinition(getParentFieldDefinition().getEntityLookup());
	}
	
	/**
	 * Add each retrieved entity to the collection field of its parent entity<br>
	 * 
	 *  @return Map containing retrieved child entities
	 */
	private Map<String,DynamicEntity> assignBackResultToParents(Map<String,DynamicEntity> parentEntities, FieldDefinition parentFieldDef,List<DynamicEntity> retrievedEntities) throws DataException
	{

		Map<String,DynamicEntity> childEntities = new HashMap<String,DynamicEntity>();
		
		for(DynamicEntity entity : retrievedEntities)
		{
			// The child's lookup-key value must equal the key of its parent in parentEntities.
			String lookupKey = entity.getString(parentFieldDef.getEntityLookupKey());
			DynamicEntity parentEntity = parentEntities.get(lookupKey);
			// Children inherit the parent's $mainReference and version.
			entity.putValue("$mainReference", parentEntity.getString("$mainReference"));
			entity.setVersion(parentEntity.getVersion());
			//get collection field from parent entity to store the child entity
			List<DynamicEntity> parentCollectionField = (List<DynamicEntity>)parentEntity.get(parentFieldDef.getFieldId());
			parentCollectionField.add(entity);
			childEntities.put(entity.getId(), entity);
			// Registered so later dynamic-reference lookups for this entity and id reuse the
			// loaded instance.
			context.put(new MultiKey(entity.getEntityName(),"id",entity.getId()), entity);
		}
		return childEntities;
	}

	private InnerJoinCriterion prepareCriterion(FieldDefinition parentFieldDef, EntityDefinition targetEntityDef)throws DataException {
		// Joining along parentPath under the main restriction limits results to children of the
		// current parents.
		InnerJoinCriterion criterion = new InnerJoinCriterion(targetEntityDef,parentPath);
		criterion.addMainRestriction(mainRestriction);
		// Unless authorization checking is skipped, the target entity's default security
		// restriction also applies.
		if (!AuthorizationUtil.skipAuthorizationChecking()) {
			Restriction systemDefaultRes = DataSecurityUtil.getSystemDefaultRestriction(targetEntityDef.getEntityName());
			criterion.addRestriction(systemDefaultRes);
		}
		// For selection fields, only fetch the children stored for this specific field
		if (EntityDefModel.isSelectionFieldType(parentFieldDef.getFieldType())) {
			criterion.addRestriction(Restriction.eq("fieldId", parentFieldDef.getFieldId()));
		}

		// The field's orderBy, when set, sorts first; internalSeqNo, when the target defines it,
		// is added as the next sort key.
		if(StringUtils.isNotEmpty(parentFieldDef.getOrderBy())){
			criterion.addOrder(Order.asc(parentFieldDef.getOrderBy()));
		}
		
		FieldDefinition fieldDef = targetEntityDef.getFieldDefinition("internalSeqNo");
		if(fieldDef!=null){
			criterion.addOrder(Order.asc("internalSeqNo"));
		}
		

		return criterion;
	}
	
	private void initializeParentChildField(FieldDefinition parentFieldDef,Map<String,DynamicEntity> parentEntityMap)
	{
		for(Map.Entry<String,DynamicEntity> entry : parentEntityMap.entrySet())
		{
			DynamicEntity parentEntity = entry.getValue();
			parentEntity.put(parentFieldDef.getFieldId(), new ArrayList<DynamicEntity>());
		}
	}
	
}
