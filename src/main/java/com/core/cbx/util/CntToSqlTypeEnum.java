package com.core.cbx.util;

import org.apache.commons.lang.StringUtils;

/**
 * The JDBC type (a MyBatis JdbcType name) of each field type; a field type matches by its prefix,
 * so "date_x" is a date.
 */
public enum CntToSqlTypeEnum {
    /**
     * Order matters because the first matching prefix wins. "entity-link" must precede "entity",
     * and "datetime" must precede "date", or a datetime would map to DATE.
     */
    ENTITY_LINK("entity-link", "VARCHAR"),
    ENTITY("entity", "VARCHAR"),
    ID("id", "VARCHAR"),
    STRING("string", "VARCHAR"),
    CLOB("clob", "CLOB"),
    DATETIME("datetime", "TIMESTAMP"),
    DATE("date", "DATE"),
    TIMESTAMP("timestamp", "TIMESTAMP"),
    INTEGER("integer", "BIGINT"),
    DECIMAL("decimal", "DECIMAL"),
    BOOLEAN("boolean", "BOOLEAN"),
    BLOB("blob", "BLOB");

    private final String fieldType;
    private final String jdbcType;

    CntToSqlTypeEnum(String fieldType, String jdbcType) {
        this.fieldType = fieldType;
        this.jdbcType = jdbcType;
    }

    /**
     * The JDBC type of the field type; VARCHAR for a type not listed.
     */
    public static String forCode(String fieldType) {
        // A null field type matches no prefix and gives VARCHAR.
        for (CntToSqlTypeEnum type : values()) {
            if (StringUtils.startsWith(fieldType, type.fieldType)) {
                return type.jdbcType;
            }
        }
        return STRING.jdbcType;
    }
}
