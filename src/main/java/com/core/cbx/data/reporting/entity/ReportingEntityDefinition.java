package com.core.cbx.data.reporting.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The reporting table of an entity in a module of a domain: the column that holds the id of the
 * document a row belongs to, and the columns. ReportingEntityDefinitionMapper fills the fields.
 */
public class ReportingEntityDefinition {
    /**
     * There are no setters; the MyBatis mapper fills these private fields directly.
     */
    private String domainId;
    private String entityName;
    private String tableName;
    private String docIdColumnName;
    /**
     * Starts as an empty list, so a definition built without columns gives an empty list rather
     * than null.
     */
    private List<ReportingFieldDefinition> fieldDefinitions = new ArrayList<ReportingFieldDefinition>();

    public String getDomainId() {
        return domainId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDocIdColumnName() {
        return docIdColumnName;
    }

    public List<ReportingFieldDefinition> getFieldDefinitions() {
        return fieldDefinitions;
    }
}
