/*
 * Builds a Condition for an id from the Condition record read through DynamicEntityModel, using
 * that record's expression field. Every caller shares the single instance.
 */
package com.core.cbx.security.condition;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

/**
 * Loads the stored conditions (Condition records).
 */
public final class ConditionService {
    private static final ConditionService INSTANCE = new ConditionService();

    private ConditionService() {
    }

    public static ConditionService getInstance() {
        return INSTANCE;
    }

    public Condition loadConditionById(String id) throws DataException {
        DynamicEntity condition = DynamicEntityModel.getEntityHeaderById("Condition", id);
        // An unknown id fails with error 000061, so loadConditionById never returns null.
        if (condition == null) {
            throw new DataException("000061", "No condition " + id);
        }
        return new Condition(id, condition.getString("expression"));
    }
}
