package com.core.cbx.inheritance.entity;

import com.core.cbx.data.entity.DynamicEntity;

import org.apache.commons.lang.StringUtils;

/**
 * How one field of a destination record is filled (a FieldMappingRule record): by its type,
 * Constant or Default (the mapped value), Field (the source field), Formula (the mapped value, a
 * CoreEL expression on the source), SourceParent or DestinationParent (the mapped value
 * "section.field" of a parent record on the mapping path).
 */
public class FieldMappingRule {
    private final DynamicEntity rule;

    public FieldMappingRule(DynamicEntity rule) {
        this.rule = rule;
    }

    public String getType() {
        return rule.getString("type");
    }

    public String getMappingFieldName() {
        return rule.getString("mappingFieldName");
    }

    public String getMappedValue() {
        return rule.getString("mappedValue");
    }

    /**
     * The path of the destination field, e.g. "CodelistBook.codelists.code".
     */
    public String getDestinationFieldId() {
        return rule.getString("dstFieldId");
    }

    /**
     * The last part of the destination field's path.
     */
    public String getDestinationFieldName() {
        // For example, "CodelistBook.codelists.code" gives "code". The leading "." makes a path
        // without dots give itself, so "code" gives "code".
        return StringUtils.substringAfterLast("." + getDestinationFieldId(), ".");
    }

    /**
     * The type the value is converted to: id, string, clob, blob, timestamp, date, double, boolean
     * or number.
     */
    public String getDestinationFieldType() {
        return rule.getString("dstFieldType");
    }

    /**
     * How the values of an Aggregation section are combined: sum, count, min, max or (otherwise)
     * joined with commas.
     */
    public String getAggregationType() {
        return rule.getString("aggregationType");
    }
}
