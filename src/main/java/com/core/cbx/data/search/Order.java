/*
 * Holds a field id and a direction. Criterion.toSQL renders each added order through getColumn, so
 * a field that is unknown or has no column fails with "000003".
 */
package com.core.cbx.data.search;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.exception.DataException;

/**
 * Sort order on a field of the entity of a criterion.
 */
public class Order {
    private final String field;
    private final boolean ascending;

    private Order(String field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }

    public static Order asc(String field) {
        return new Order(field, true);
    }

    public static Order desc(String field) {
        return new Order(field, false);
    }

    String toSQL(Criterion criterion, EntityDefinition entityDef, String productAlias, String customAlias)
            throws DataException {
        // For example, desc on a product field with column NAME under alias T gives "T.NAME DESC".
        return criterion.getColumn(entityDef, productAlias, customAlias, field) + (ascending ? " ASC" : " DESC");
    }
}
