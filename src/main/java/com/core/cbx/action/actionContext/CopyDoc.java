package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

import org.apache.commons.lang.StringUtils;

/**
 * Copies a document into a new one of the same entity; a module's context CopyX (run by its
 * CopyXAction, which names the data inheritance) extends it. The result "docEntity" is the new
 * document, not saved.
 */
public abstract class CopyDoc extends BaseActionContext {
    private final DynamicEntity entity;

    protected CopyDoc(DynamicEntity entity) {
        // The object id is the entity name, uncapitalized. For example, entity "Item" gives
        // "item", with type "form". entity must not be null.
        super(StringUtils.uncapitalize(entity.getEntityName()), "form", entity.getEntityVersion());
        setDoc(entity);
        this.entity = entity;
    }

    public DynamicEntity getEntity() {
        return entity;
    }
}
