/*
 * Fetches the codelist link records of the parent field's lookup entity with a join back to the
 * root records, then places a codelist on each matching parent under the link's fieldId. Codelists
 * are shared through the context map, keyed by codelist entity, "id" and codelist id, so parents
 * that point at one codelist get the same object. setSelectFields has to be called before retrieve
 * to narrow the query.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicRefEntityProxy;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.keyvalue.MultiKey;

/**
 * Fills the codelist fields of the parents with their codelist items, from the link records
 * (refId = parent id, fieldId, codelistId) that the parent path ends in.
 */
public class CodelistFieldRetriever extends AbstractFieldRetriever {
	private List<String> selectFields = new ArrayList<String>();

	/**
	 * Returns on the first codelist-typed field, so an entity with no such field gives false.
	 */
	public static boolean canProcess(EntityDefinition entityDef) {
		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only these codelist fields are filled; an empty list fills all.
	 */
	public void setSelectFields(List<String> selectFields) {
		this.selectFields = selectFields;
	}

	@Override
	public void retrieve(Map<String, DynamicEntity> parentEntities) throws DataException {
		// A null or empty map returns before any query runs.
		if (MapUtils.isEmpty(parentEntities)) {
			return;
		}
		// The link entity is the lookup of the parent field, and the lookup of its codelistId
		// field names the codelist entity that the cache keys and proxies use.
		EntityDefinition linkDef = EntityDefManager.getLatestEntityDefinition(getParentFieldDefinition().getEntityLookup());
		String codelistEntity = linkDef.getFieldDefinition("codelistId").getEntityLookup();
		InnerJoinCriterion criterion = new InnerJoinCriterion(linkDef, parentPath);
		criterion.addMainRestriction(mainRestriction);
		if (!selectFields.isEmpty()) {
			criterion.addRestriction(Restriction.in("fieldId", selectFields.toArray()));
		}
		// This is an InnerJoinCriterion, so no default rule is added here and the only root filter
		// is mainRestriction.
		for (DynamicEntity link : EntityRetrieverUtils.retrieveEntitiesWithAclApplied(connection, criterion)) {
			DynamicEntity parent = parentEntities.get(link.getString("refId"));
			String codelistId = link.getString("codelistId");
			// Links whose refId matches no parent in the map, or that have no codelist, are
			// skipped.
			if (parent == null || codelistId == null) {
				continue;
			}
			// For example, two links with the same codelistId build one proxy, and the second
			// parent reuses it from the context.
			MultiKey key = new MultiKey(codelistEntity, "id", codelistId);
			DynamicEntity codelist = (DynamicEntity) context.get(key);
			if (codelist == null) {
				DynamicRefEntityProxy proxy = new DynamicRefEntityProxy(codelistEntity, codelistId);
				// The proxy keeps the field definition of the link that created it, even when a
				// later parent reaches it through another fieldId.
				proxy.setParentFieldDef(getParentEntityDefinition().getFieldDefinition(link.getString("fieldId")));
				codelist = proxy;
				context.put(key, codelist);
			}
			// When a parent has two links with the same fieldId, the later one overwrites the
			// earlier.
			parent.put(link.getString("fieldId"), codelist);
		}
	}
}
