package com.core.cbx.data.reporting.entity;

/**
 * A column of a reporting table, whose value comes from a custom class, a formula (CoreEL on the
 * record) or a field of the record; the document id column has none of them.
 */
public class ReportingFieldDefinition {
    /**
     * There are no setters; these fields are filled through the mapper of the owning definition.
     */
    private String columnName;
    private String mappingField;
    private String formula;
    private String customClass;

    public String getColumnName() {
        return columnName;
    }

    public String getMappingField() {
        return mappingField;
    }

    public String getFormula() {
        return formula;
    }

    public String getCustomClass() {
        return customClass;
    }
}
