package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Restriction;

import java.util.Map;

/**
 * 加载前端码表的ActionContext
 */
public class LoadCodeList extends BaseActionContext {

    private final DynamicEntity mainEntity;

    private final String fieldId;

    /**
     * Set only by the deprecated constructor; null when built with an equality map.
     */
    @Deprecated
    private final Restriction restriction;

    /**
     * Set only by the map constructor; null when built with a restriction.
     */
    private final Map<String, Object> equalMap;

    /**
     * Both the main entity and the current entity are kept, and they may be different objects.
     */
    private final DynamicEntity currentEntity;

    /**
     * Instantiates a new Load code list.
     *
     * @param fieldId       the field id
     * @param mainEntity    the main entity
     * @param currentEntity the current entity
     * @param restriction   the restriction
     */
    @Deprecated
    public LoadCodeList(final String fieldId, final DynamicEntity mainEntity, final DynamicEntity currentEntity,
                        final Restriction restriction) {

        // Exactly one of restriction and equalMap is filled, depending on which constructor is
        // used.
        super("system", "system", 1);
        this.fieldId = fieldId;
        this.mainEntity = mainEntity;
        this.currentEntity = currentEntity;
        this.restriction = restriction;
        this.equalMap = null;
    }


    /**
     * @param fieldId       the field id
     * @param mainEntity    the main entity
     * @param currentEntity the current entity
     * @param equalMap      the equal map
     */
    public LoadCodeList(final String fieldId, final DynamicEntity mainEntity, final DynamicEntity currentEntity,
                        final Map<String, Object> equalMap) {
        super("system", "system", 1);
        this.fieldId = fieldId;
        this.mainEntity = mainEntity;
        this.currentEntity = currentEntity;
        // The restriction is left null here, so readers must check getEqualMap instead.
        this.restriction = null;
        this.equalMap = equalMap;

    }

    /**
     * Gets field id.
     *
     * @return the field id
     */
    public String getFieldId() {

        return fieldId;
    }

    /**
     * Gets main entity.
     *
     * @return the main entity
     */
    public DynamicEntity getMainEntity() {

        return mainEntity;
    }

    /**
     * Gets current entity.
     *
     * @return the current entity
     */
    public DynamicEntity getCurrentEntity() {

        return currentEntity;
    }

    /**
     * Gets restriction.
     *
     * @return the restriction
     */
    public Restriction getRestriction() {

        return restriction;
    }

    /**
     * Always returns null; no reference information is kept for code list loads.
     */
    @Override
    public ReferenceInfo getReferenceInfo() {
        return null;
    }

    public Map<String, Object> getEqualMap() {
        return equalMap;
    }
}
