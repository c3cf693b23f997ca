package com.core.cbx.data.def;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import org.apache.commons.lang.StringUtils;

/**
 * The custom fields that a domain gives an entity: the latest CustFieldDef record of the domain
 * for the entity, with a custFieldDefItem row per field.
 */
public final class CustomFieldDefManager {

    private CustomFieldDefManager() {
    }

    /**
     * The definition with its items, or null.
     */
    public static DynamicEntity getCustomFieldDef(String domainId, String entityName) throws DataException {
        Criterion criterion = new Criterion("CustFieldDef");
        criterion.addRestriction(Restriction.eq("domainId", domainId));
        criterion.addRestriction(Restriction.eq("applyToEntity", entityName));
        // Only the latest version of the definition is searched; items of older versions are never
        // returned.
        criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
        return DynamicEntityModel.findUniqueBy(criterion, true);
    }

    /**
     * The item of the field, or null.
     */
    public static DynamicEntity getCustomFieldDefItem(String domainId, String entityName, String fieldId)
            throws DataException {
        DynamicEntity customFieldDef = getCustomFieldDef(domainId, entityName);
        if (customFieldDef != null) {
            for (DynamicEntity item : customFieldDef.getEntityCollection("custFieldDefItem")) {
                // StringUtils.equals is null-safe, so a null fieldId matches an item whose fieldId
                // is null. If ids repeat, the first item in collection order wins.
                if (StringUtils.equals(fieldId, item.getString("fieldId"))) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * An attribute of an item (or of a CPM task template field), such as "bookName".
     */
    public static String getCustomFieldDefItemAttr(DynamicEntity item, String attr) {
        // The item must not be null; the value goes through the string converter of getString.
        return item.getString(attr);
    }
}
