/*
 * Saves the child collection fields of a batch of parent entities, one child field definition at a
 * time. For each field, processChildField walks the parents and sorts their children into
 * insertion-ordered sets to delete and to save. Many-to-many fields are handed straight to a
 * helper. Selection fields are compared with their stored SelectionField rows, so stored rows
 * missing from the current list get deleted. New children receive a parent link and internalSeqNo
 * values that continue after the highest existing one, and each field's deletes run before its
 * saves.
 */
package com.core.cbx.data.saver;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.EntityDaoHelper;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.set.ListOrderedSet;

public class CollectionFieldSaver extends AbstractFieldSaver {

	public CollectionFieldSaver(Connection conn, EntityDefinition entityDef) {
		super(conn, entityDef);
	}

	@Override
	public void save(Collection<? extends DynamicEntity> parentEntities) throws DataException {
		if (CollectionUtils.isEmpty(parentEntities)) {
			return;
		}
		logger.debug("Saving child collection entities for " + this.entityDef.getEntityName());

		List<FieldDefinition> childFieldDefs = EntityDefModel.getChildrenFieldDefinitions(this.entityDef);
		if (CollectionUtils.isEmpty(childFieldDefs)) {
			logger.debug("No collection fields defined");
			return;
		}

		for (FieldDefinition fieldDef : childFieldDefs) {
			processChildField(fieldDef, parentEntities);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void processChildField(final FieldDefinition fieldDef,
			final Collection<? extends DynamicEntity> parentEntities) throws DataException {
		String fieldId = fieldDef.getFieldId();
		String fieldType = fieldDef.getFieldType();

		boolean isSelection = EntityDefModel.isSelectionFieldType(fieldType);

		// ListOrderedSet keeps first-seen order and drops duplicates, so a child reached twice is
		// deleted or saved only once.
		Set<DynamicEntity> deletedEntities = new ListOrderedSet();
		Set<DynamicEntity> newOrUpdatedEntities = new ListOrderedSet();

		logger.debug("Saving collection field: " + this.entityDef.getEntityName() + "." + fieldId);
		// iterate to finding the new or deleted entities
		for (DynamicEntity e : parentEntities) {
			if (e.isDeletedEntity() && e.isNewEntity()) {
				// skip parents that are both new and deleted
				continue;
			}
			Object fieldObj = e.get(fieldId);
			// A null or non-collection value skips the parent entirely, including the selection
			// comparison.
			if (!(fieldObj instanceof Collection)) {
				continue;
			}

			// This runs before the empty check, so an emptied selection list deletes every stored
			// row for this parent and field. CollectionUtils.subtract matches by equals.
			if (isSelection) {
				Collection<DynamicEntity> selectionList = (Collection<DynamicEntity>) fieldObj;
				Criterion criterion = new Criterion("SelectionField");
				criterion.addRestriction(Restriction.eq("parentId", e.getId()));
				criterion.addRestriction(Restriction.eq("fieldId", fieldId));
				Collection<DynamicEntity> dbSelectionList = DynamicEntityModel
						.findEntities(this.connection, criterion, false);

				Collection<DynamicEntity> deletedSelectionFields = CollectionUtils.subtract(dbSelectionList,
						selectionList);
				deletedEntities.addAll(deletedSelectionFields);
			}

			if (fieldObj == null || ((Collection) fieldObj).size() <= 0) {
				continue;
			}

			boolean isManyToMany = EntityDefModel.isManyToManyCollection(e.getEntityName(), e.getEntityVersion(),
					fieldId);
			Collection<? extends DynamicEntity> childEntities = (Collection<? extends DynamicEntity>) fieldObj;

			// The helper saves or deletes many-to-many children at once, so they skip the
			// numbering and the batched delete and save below.
			if (isManyToMany) {
				EntityDaoHelper.doSaveOrDeleteManyToMany(this.connection, e, fieldId, childEntities);
				continue;
			}

			long maxSeqNo = 0;
			for (DynamicEntity childEntity : childEntities) {
				if (childEntity.isDeletedEntity()) {
					deletedEntities.add(childEntity);
				} else {
					newOrUpdatedEntities.add(childEntity);
					// carry over the parent's main reference
					childEntity.putValue("$mainReference", e.getString("$mainReference"));
					// help to track root entity version
					childEntity.setVersion(e.getVersion());
				}

				// New children, including new ones marked deleted, get the parent id under the
				// field's lookup key.
				if (childEntity.isNewEntity()) {
					childEntity.put(fieldDef.getEntityLookupKey(), e.getId());
					if (isSelection) {
						childEntity.put("parentEntity", e.getEntityName());
						childEntity.put("fieldId", fieldId);
					}
				} else {
					// An existing child without internalSeqNo reads as -1, which never raises the
					// starting max of 0.
					long innerSeqNo = childEntity.getLong("internalSeqNo", Long.valueOf(-1L));
					if (innerSeqNo > maxSeqNo) {
						maxSeqNo = innerSeqNo;
					}
				}
			}

			// assign the sequence numbers after max
			for (DynamicEntity childEntity : childEntities) {
				if (childEntity.isNewEntity() && !childEntity.isDeletedEntity()) {
					childEntity.put("internalSeqNo", ++maxSeqNo);
				}
			}
		}

		// Deletes gathered from all parents for this field run before any of that field's saves.
		EntityDaoHelper.deleteEntities(this.connection, deletedEntities);
		saveEntities(fieldDef.getEntityLookup(), newOrUpdatedEntities);
	}
}
