package com.core.cbx.data.reporting.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of a reporting table: its columns and values in the order added (null values kept), and
 * the document and entity it was made from.
 */
public class ReportingEntity {
    private final String domainId;
    private final String tableName;
    /**
     * LinkedHashMap keeps columns in the order first added; adding a column again replaces its
     * value but keeps its first position.
     */
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();
    private String docId;
    private String entityName;

    public ReportingEntity(String domainId, String tableName) {
        this.domainId = domainId;
        this.tableName = tableName;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void addField(String columnName, Object value) {
        fields.put(columnName, value);
    }

    /**
     * Returns the live map, not a copy, so changes made through it change this row.
     */
    public Map<String, Object> getFields() {
        return fields;
    }
}
