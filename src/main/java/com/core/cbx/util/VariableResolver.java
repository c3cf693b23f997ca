package com.core.cbx.util;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Resolves a path of fields against a record, such as a CPM template's apply level: in
 * "CodelistBook.codelists" the first element names the record's entity, and each further one
 * reads that field of every record reached, a collection giving each of its records.
 */
public class VariableResolver {

    /**
     * The list of the values reached (the record itself for a path of one element).
     */
    public Object resolve(DynamicEntity entity, String expression) {
        List<Object> values = new ArrayList<Object>();
        values.add(entity);
        // The first element is skipped, not checked against the entity name. split drops empty
        // elements, so "A..b" reads as "A.b".
        String[] path = StringUtils.split(expression, '.');
        for (int i = 1; i < path.length; i++) {
            List<Object> next = new ArrayList<Object>();
            for (Object value : values) {
                // A value that is not a record, or a null field, ends that branch. For example,
                // "CodelistBook.codelists.code" gives the code of every codelist.
                Object fieldValue = value instanceof DynamicEntity ? ((DynamicEntity) value).get(path[i]) : null;
                if (fieldValue instanceof Collection) {
                    next.addAll((Collection<?>) fieldValue);
                } else if (fieldValue != null) {
                    next.add(fieldValue);
                }
            }
            values = next;
        }
        // Always a list, which is empty when no value is reached.
        return values;
    }
}
