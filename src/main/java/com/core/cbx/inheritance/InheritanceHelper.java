package com.core.cbx.inheritance;

import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.Collection;
import java.util.List;

/**
 * Makes the records of a transformation, and records them in its container.
 */
public final class InheritanceHelper {

    private InheritanceHelper() {
    }

    /**
     * A copy of the record with its children, all new records with new ids; the children take the
     * domain of the copy when it is saved. The records it refers to are shared, not copied.
     */
    public static DynamicEntity copyEntity(List<DynamicEntity> container, DynamicEntity source) throws DataException {
        // Cloned by serialization, so the source and its children are left unchanged.
        DynamicEntity copy = DynamicEntityModel.deepCloneEntityBySerialization(source);
        renew(copy);
        container.add(copy);
        return copy;
    }

    private static void renew(DynamicEntity entity) {
        // A new id, no revision and the new flag, so saving inserts instead of overwriting the
        // source.
        entity.setId(UUIDGenerator.getUUID());
        entity.setRevision(null);
        entity.setNewEnity();
        // Only records inside collection fields are renewed. A record held directly in a field
        // keeps its id and stays shared.
        for (Object value : entity.values()) {
            if (value instanceof Collection) {
                for (Object child : (Collection<?>) value) {
                    if (child instanceof DynamicEntity) {
                        ((DynamicEntity) child).setDomainId(null);
                        renew((DynamicEntity) child);
                    }
                }
            }
        }
    }

    /**
     * A new record of the entity for the section of the destination; it joins its parent when the
     * parent is saved.
     */
    public static DynamicEntity createNewEntity(List<DynamicEntity> container, String entityName,
            DynamicEntity destinationParent, DynamicEntity destinationMain, String sectionName) throws DataException {
        DynamicEntity entity = DynamicEntityModel.createDynamicEntity(entityName);
        container.add(entity);
        return entity;
    }
}
