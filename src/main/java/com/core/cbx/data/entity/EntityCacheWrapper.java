/*
 * Indexes a main entity and every entity reachable through its definition's child collections, so
 * any of them can be found by entity name plus id or by entity name plus reference. The
 * constructor rejects null and non-main entities, then walks the tree once, depth first. The maps
 * are written only during that walk and only read afterwards.
 */
package com.core.cbx.data.entity;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang.StringUtils;

/**
 * Use to wrap a entity and separate entities into different Map
 */
public class EntityCacheWrapper implements Serializable {

	private static final long serialVersionUID = -8774482646843819515L;
	private final DynamicEntity mainEntity;
	private final Map<MultiKey, DynamicEntity> entityIdMap;
	private final Map<MultiKey, DynamicEntity> entityRefMap;

	public EntityCacheWrapper(DynamicEntity mainEntity) {
		super();
		if (mainEntity == null) {
			throw new IllegalArgumentException("entity is null");
		}
		if (!EntityDefManager.isMainEntity(mainEntity.getEntityName())) {
			throw new IllegalArgumentException("entity must be main entity");
		}
		this.mainEntity = mainEntity;
		this.entityIdMap = new HashMap<MultiKey, DynamicEntity>();
		this.entityRefMap = new HashMap<MultiKey, DynamicEntity>();
		this.addEntityIntoMap(mainEntity);
	}

	private void addEntityIntoMap(DynamicEntity e) {
		try {
			// id map
			this.entityIdMap.put(new MultiKey(e.getEntityName(), e.getId()), e);
			// reference map
			String ref = StringUtils.defaultIfBlank(e.getReference(), e.getString("internalSeqNo"));
			if (StringUtils.isNotBlank(ref)) {
				this.entityRefMap.put(new MultiKey(e.getEntityName(), ref), e);
			}

			// Child names come from the definition for this entity's own version, and each child
			// is indexed recursively; on a duplicate key the entity visited later replaces the
			// earlier one.
			EntityDefinition entityDef = EntityDefManager.getEntityDefinition(e.getEntityName(), e.getEntityVersion());
			List<String> childNames = EntityDefModel.getChildrenNames(entityDef);
			Collection<DynamicEntity> children;
			for (String childId : childNames) {
				children = e.getEntityCollection(childId);
				if (children != null) {
					for (DynamicEntity se : children) {
						this.addEntityIntoMap(se);
					}
				}
			}
		} catch (Exception ex) {
			// Recursion runs inside this try, so a failure deep in the tree is wrapped once for
			// each level it passes through.
			throw new RuntimeException("addEntityIntoMap()", ex);
		}
	}

	public DynamicEntity getEntityById(String entityName, String id) {
		return this.entityIdMap.get(new MultiKey(entityName, id));
	}

	public DynamicEntity getEntityByReference(String entityName, String reference) {
		return this.entityRefMap.get(new MultiKey(entityName, reference));
	}

	public DynamicEntity getMainEntity() {
		return mainEntity;
	}
}
