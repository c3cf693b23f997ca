/*
 * Resolves entity-dynamic fields, where the field holds a target id and a sibling attribute named
 * field id plus "Entity" holds the target entity name, e.g. "ref" and "refEntity". The code first
 * tries to satisfy every parent from the shared context. If any parent cannot be satisfied, it
 * either puts an empty placeholder entity carrying only the id or, when full linked fields are
 * requested, a lazy DynamicRefEntityProxy registered in the context. Parents already resolved from
 * context hold a DynamicEntity and are skipped by both later steps.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicRefEntityProxy;
import com.core.cbx.data.exception.DataException;

import java.sql.Connection;
import java.util.Map;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang.StringUtils;

public class EntityDynamicFieldRetriever extends AbstractFieldRetriever {
	private static final String ATTR_ENTITY = "Entity";
	
	public static boolean canProcess(FieldDefinition parentFieldDef) {
		return EntityDefModel.isEntityDynamicFieldType(parentFieldDef.getFieldType());
	}

	/**
	 * Falls through to the other strategies as soon as one parent has a target name but no match
	 * in the context.
	 */
	@Override
	public void retrieve(Map<String,DynamicEntity> parentEntities) throws DataException {
		// load dynamic reference header
		FieldDefinition parentFieldDef = getParentFieldDefinition();
		// try to assign from context at first.
		if(assignEntityFromContext(parentEntities,parentFieldDef))
		{
			return;
		}
		
		if(!fetchFullLinkedField)
		{
			assignEmptyEntityField(parentEntities,parentFieldDef);
			return;
		}

		assignEntityDynamicFields(parentEntities,parentFieldDef);
	}
	
	private void assignEntityDynamicFields(Map<String,DynamicEntity> parentEntities, FieldDefinition parentFieldDef) throws DataException {
		for(Map.Entry<String,DynamicEntity> entry : parentEntities.entrySet()){
			DynamicEntity parentEntity = entry.getValue();
			assignEntityDynamicField(connection,parentEntity,parentFieldDef);
		}
	}

	private boolean assignEntityFromContext(Map<String,DynamicEntity> parentEntities, FieldDefinition parentFieldDef) throws DataException {
		// Stays true for an empty batch or when every parent lacks a target entity name.
		boolean allAssigned = true;
		for(Map.Entry<String,DynamicEntity> entry : parentEntities.entrySet()){
			DynamicEntity entity = entry.getValue();
			String lookupEntity = (String) entity.get(parentFieldDef.getFieldId() + ATTR_ENTITY);
			String lookupKey = "id";
			if (StringUtils.isBlank(lookupEntity)) {
				continue;
			}
			// The key has the form (entity name, "id", stored reference id), as the proxies below.
			DynamicEntity contextRefEntity = (DynamicEntity) context.get(
					new MultiKey(lookupEntity, lookupKey, entity.get(parentFieldDef.getFieldId())));
			if (contextRefEntity != null) {
				entity.put(parentFieldDef.getFieldId(), contextRefEntity);
			}else
			{
				allAssigned = false;
			}
		}
		return allAssigned;
	}
	
	private void assignEmptyEntityField(Map<String,DynamicEntity> parentEntities,FieldDefinition parentFieldDef) throws DataException
	{
		for(Map.Entry<String,DynamicEntity> entry : parentEntities.entrySet())
		{
			DynamicEntity parentEntity = entry.getValue();
			assignEmptyEntityField(parentEntity,parentFieldDef);
		}
	}
	
	/**
	 * Values that are null or already an entity are kept; the placeholder is not put into the
	 * context.
	 */
	private void assignEmptyEntityField(DynamicEntity entity, FieldDefinition fieldDef) throws DataException{
		Object value = entity.get(fieldDef.getFieldId());
		if(value == null || value instanceof DynamicEntity){
			return;
		}
		
		String lookupEntity = (String) entity.get(fieldDef.getFieldId() + ATTR_ENTITY);
		String lookupKey = "id";
		// create empty linked entity 
		DynamicEntity headerEntity = DynamicEntityModel.createDynamicEntity(lookupEntity);
		headerEntity.put(lookupKey, value);
		entity.put(fieldDef.getFieldId(), headerEntity);		
	}
	
	private void assignEntityDynamicField(Connection conn, DynamicEntity entity, FieldDefinition fieldDef) throws DataException{
		// Other field types are left alone.
		if(!EntityDefModel.isEntityDynamicFieldType(fieldDef.getFieldType()))
		{
			return;
		}
		
		Object value = entity.get(fieldDef.getFieldId());
		if(value == null || value instanceof DynamicEntity){
			return;
		}
		
		String lookupEntity = (String) entity.get(fieldDef.getFieldId() + ATTR_ENTITY);
		
		// linked entity is loaded lazily through a proxy
		DynamicEntity proxy = new DynamicRefEntityProxy(lookupEntity,(String)value);
		((DynamicRefEntityProxy)proxy).setParentFieldDef(fieldDef);
		entity.put(fieldDef.getFieldId(), proxy);
		// Registered under the same key form assignEntityFromContext builds, so later lookups of
		// this entity and id reuse the proxy.
		context.put(new MultiKey(lookupEntity, "id", value), proxy);
	}

}
