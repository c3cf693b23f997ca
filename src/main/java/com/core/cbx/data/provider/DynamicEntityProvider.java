/*
 * Builds the SQL text for the statements declared in DynamicEntityMapper. Entity writes read the
 * definition from EntityDefManager to choose the product or custom table. Each storable field
 * becomes a column with a #{...} placeholder whose jdbcType comes from CntToSqlTypeEnum, and
 * updates cover only the fields in the modified-value map. Many-to-many statements take table and
 * column names from the parameter map, while the lock and main-id queries use the latest
 * definition of the named entity. Every use of SqlBuilder or SelectBuilder starts with BEGIN and
 * ends with SQL(), because those builders keep the statement in per-thread state.
 */
package com.core.cbx.data.provider;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.util.CntToSqlTypeEnum;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.jdbc.SelectBuilder;
import org.apache.ibatis.jdbc.SqlBuilder;

public final class DynamicEntityProvider {
    private static final String ATT_KEY_COLUMN = "keyColumn";
    private static final String ATT_KEY_COLUMN_FIELD_TYPE = "keyColumnFieldType";
    private static final String ATT_KEY_COLUMN_VALUE = "keyColumnValue";
    private static final String ATT_LOOKUP_COLUMN = "lookupColumn";
    private static final String ATT_LOOKUP_COLUMN_FIELD_TYPE = "lookupColumnFieldType";
    private static final String ATT_LOOKUP_COLUMN_VALUE = "lookupColumnValue";
    private static final String ATT_REFER_TABLE = "referTable";
    private static final String ATT_REFER_PARENT_ID = "parentId";

    /**
     * Builds an INSERT into the product table with one column per qualifying field, in definition
     * order. For example, a plain field name with sqlType T yields its column paired with #{name,
     * jdbcType=T}.
     */
    public static String getInsertProductFieldsSQL(DynamicEntity entity) throws DataException {
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        // Clears the per-thread builder state left by any earlier statement; without it, clauses
        // from a previous call would be appended here.
        SqlBuilder.BEGIN();
        SqlBuilder.INSERT_INTO(entityDef.getProductTableName());
        List<FieldDefinition> fieldDefs = entityDef.getFieldDefinitions();
        int fieldDefsLength = fieldDefs.size();

        for(int i = 0;i < fieldDefsLength;i++) {
            FieldDefinition fieldDef = fieldDefs.get(i);
            String fieldType = fieldDef.getFieldType();
            String columnType = fieldDef.getColumnType();

            // A field is written only when it has a column type, is not a children collection,
            // belongs to the product table and holds a value (a null column takes its default);
            // the custom insert uses the opposite product test, so each column goes to exactly
            // one table.
            if (!StringUtils.isEmpty(columnType)
                    && !EntityDefModel.isChildrenType(fieldType)
                    && fieldDef.isProductField() && entity.get(fieldDef.getFieldId()) != null) {

                String columnName = fieldDef.getColumnName();
                String fieldName = fieldDef.getFieldId();

                // The jdbcType is taken from the field type, not the column type, so fields
                // sharing a field type are bound the same way.
                String sqlType = CntToSqlTypeEnum.forCode(fieldType);
                // A referenced entity is stored by its id and a codelist value by its code, but
                // only when the value is a DynamicEntity; a plain value is bound as it is.
                if(EntityDefModel.isEntityType(fieldType) && entity.get(fieldName) instanceof DynamicEntity){
                    // For an entity-typed field named supplier that holds a DynamicEntity, the
                    // value becomes #{supplier.id, jdbcType=...}, so MyBatis reads the referenced
                    // entity's id property.
                    SqlBuilder.VALUES(columnName, "#{" + fieldName + "." + "id" + ", jdbcType=" + sqlType + "}");
                }
                else if(StringUtils.equals(fieldDef.getDataType(), "codelist") && entity.get(fieldName) instanceof  DynamicEntity){
                    SqlBuilder.VALUES(columnName, "#{" + fieldName + "." + "code" + ", jdbcType=" + sqlType + "}");
                }
                else{
                    SqlBuilder.VALUES(columnName, "#{" + fieldName + ", jdbcType=" + sqlType + "}");
                }
            }

        }
        return SqlBuilder.SQL();
    }

    /**
     * Builds the INSERT into the custom table. Unlike the product insert, it keeps null-valued
     * fields, so every custom column that passes the test is written. The row is keyed by the
     * entity's id, domainId and entityName.
     */
    public static String getInsertCustomFieldsSQL(DynamicEntity entity) throws DataException {
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        SqlBuilder.BEGIN();
        SqlBuilder.INSERT_INTO(entityDef.getCustomTableName());
        List<FieldDefinition> fieldDefs = entityDef.getFieldDefinitions();

        // 设置领域表特定字段
        SqlBuilder.VALUES("ID", "#{id, jdbcType=CHAR}");
        SqlBuilder.VALUES("DOMAIN_ID", "#{domainId, jdbcType=NVARCHAR}");
        SqlBuilder.VALUES("REF_ENTITY_NAME", "#{entityName, jdbcType=NVARCHAR}");

        int fieldDefsLength = fieldDefs.size();
        for(int i = 0;i < fieldDefsLength;i++) {
            FieldDefinition fieldDef = fieldDefs.get(i);
            String fieldName = fieldDef.getFieldId();
            String fieldType = fieldDef.getFieldType();
            String columnType = fieldDef.getColumnType();
            // Only the product test is inverted here; a field with no column type or of a children
            // type is still skipped.
            if (!StringUtils.isEmpty(columnType)
                    && !EntityDefModel.isChildrenType(fieldType)
                    && !fieldDef.isProductField()) {

                String columnName = fieldDef.getColumnName();
                String sqlType = CntToSqlTypeEnum.forCode(fieldType);
                if(EntityDefModel.isEntityType(fieldType) && entity.get(fieldName) instanceof DynamicEntity){
                    SqlBuilder.VALUES(columnName, "#{" + fieldName + "." + "id" + ", jdbcType=" + sqlType + "}");
                }
                else if(StringUtils.equals(fieldDef.getDataType(), "codelist") && entity.get(fieldName) instanceof  DynamicEntity){
                    SqlBuilder.VALUES(columnName, "#{" + fieldName + "." + "code" + ", jdbcType=" + sqlType + "}");
                }
                else{
                    SqlBuilder.VALUES(columnName, "#{" + fieldName + ", jdbcType=" + sqlType + "}");
                }
            }
        }
        return SqlBuilder.SQL();
    }

    /**
     * Builds an UPDATE of the product table with one SET per modified product field, taken from
     * the keys of getModifiedValueMap. The placeholders still read the values from the entity
     * itself.
     */
    public static String getUpdateProductFieldsSQL(DynamicEntity entity) throws DataException {
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        SqlBuilder.BEGIN();
        SqlBuilder.UPDATE(entityDef.getProductTableName());

        Map<String, Object> mValueMap = entity.getModifiedValueMap();
        for(String mField:mValueMap.keySet()) {
            // Each modified key is resolved by the entity's own name and version, so the map's
            // keys are treated as field ids of that definition.
            FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(
                    entity.getEntityName(),entity.getEntityVersion(),mField);
            if (fieldDef.isProductField()) {

                String fieldName = fieldDef.getFieldId();
                String columnType = fieldDef.getColumnType();
                String fieldType = fieldDef.getFieldType();

                // Columnless and children fields are skipped after the product test, matching the
                // filter the inserts use.
                if (StringUtils.isEmpty(columnType) || EntityDefModel.isChildrenType(fieldType)) {
                    continue;
                }

                String columnName = fieldDef.getColumnName();
                String sqlType = CntToSqlTypeEnum.forCode(fieldType);
                if (EntityDefModel.isEntityType(fieldType) && entity.get(fieldName) instanceof DynamicEntity) {
                    SqlBuilder.SET(columnName + " = " + "#{" + fieldName + "." + "id" + ", jdbcType=" + sqlType + "}");
                } else if (StringUtils.equals(fieldDef.getDataType(), "codelist") && entity.get(fieldName) instanceof DynamicEntity) {
                    SqlBuilder.SET(columnName + " = " + "#{" + fieldName + "." + "code" + ", jdbcType=" + sqlType + "}");
                } else {
                    SqlBuilder.SET(columnName + " = " + "#{" + fieldName + ", jdbcType=" + sqlType + "}");
                }

            }
        }
        // The row is chosen by the entity's id; unlike the SET values, this placeholder carries no
        // jdbcType.
        SqlBuilder.WHERE("ID = #{id}");
        return SqlBuilder.SQL();
    }

    /**
     * Mirrors getUpdateProductFieldsSQL for the custom table, taking the modified fields that are
     * not product fields, so one modified map is split between the two updates.
     */
    public static String getUpdateCustomFieldsSQL(DynamicEntity entity) throws  DataException {
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        SqlBuilder.BEGIN();
        SqlBuilder.UPDATE(entityDef.getCustomTableName());
        Map<String, Object> mValueMap = entity.getModifiedValueMap();
        for(String mField:mValueMap.keySet()){
            FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(
                    entity.getEntityName(), entity.getEntityVersion(), mField);
            if(!fieldDef.isProductField()) {

                String fieldName = fieldDef.getFieldId();
                String columnType = fieldDef.getColumnType();
                String fieldType = fieldDef.getFieldType();

                if (StringUtils.isEmpty(columnType) || EntityDefModel.isChildrenType(fieldType)) {
                    continue;
                }

                String columnName = fieldDef.getColumnName();
                String sqlType = CntToSqlTypeEnum.forCode(fieldType);
                if (EntityDefModel.isEntityType(fieldType) && entity.get(fieldName) instanceof DynamicEntity) {
                    SqlBuilder.SET(columnName + " = " + "#{" + fieldName + "." + "id" + ", jdbcType=" + sqlType + "}");
                } else if (StringUtils.equals(fieldDef.getDataType(), "codelist") && entity.get(fieldName) instanceof DynamicEntity) {
                    SqlBuilder.SET(columnName + " = " + "#{" + fieldName + "." + "code" + ", jdbcType=" + sqlType + "}");
                } else {
                    SqlBuilder.SET(columnName + " = " + "#{" + fieldName + ", jdbcType=" + sqlType + "}");
                }
            }
        }
        SqlBuilder.WHERE("ID = #{id}");
        return SqlBuilder.SQL();
    }

    /**
     * Only the definition's product table name and the entity's id are used; no field values take
     * part.
     */
    public static String getDeleteProductFieldsSQL(DynamicEntity entity) throws DataException {
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        SqlBuilder.BEGIN();
        SqlBuilder.DELETE_FROM(entityDef.getProductTableName());
        SqlBuilder.WHERE("ID=#{id}");
        return SqlBuilder.SQL();
    }

    public static String getDeleteCustomFieldsSQL(DynamicEntity entity) throws DataException {
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        SqlBuilder.BEGIN();
        SqlBuilder.DELETE_FROM(entityDef.getCustomTableName());
        SqlBuilder.WHERE("ID=#{id}");
        return SqlBuilder.SQL();
    }

    /**
     * Deletes link rows matching both values, since SqlBuilder joins the two WHERE calls with AND.
     * The table and column names go into the SQL text as given, while the two values are bound
     * from the same parameter map.
     */
    public static String getDeleteMany2ManyChildrenIdsSQL(Map<String,String> params) {
        SqlBuilder.BEGIN();
        SqlBuilder.DELETE_FROM(params.get(ATT_REFER_TABLE));
        SqlBuilder.WHERE(params.get(ATT_KEY_COLUMN) + "= #{" + ATT_KEY_COLUMN_VALUE + "}");
        SqlBuilder.WHERE(params.get(ATT_LOOKUP_COLUMN) + "= #{" + ATT_LOOKUP_COLUMN_VALUE + "}");

        return SqlBuilder.SQL();
    }

    public static String getSQLByCriterion(Map params) throws DataException {
        Criterion criterion = (Criterion)params.get("criterion");
        return criterion.toSQL();
    }

    /**
     * For referTable R, keyColumn K and lookupColumn L this yields roughly SELECT L FROM R WHERE
     * (K = #{parentId}), one row per linked child.
     */
    public static String getMany2ManyChildrenIdsSQL(Map<String,String> params) {
        SelectBuilder.BEGIN();
        SelectBuilder.SELECT(params.get(ATT_LOOKUP_COLUMN));
        SelectBuilder.FROM(params.get(ATT_REFER_TABLE));
        SelectBuilder.WHERE(params.get(ATT_KEY_COLUMN) + " = #{" + ATT_REFER_PARENT_ID + "}");
        return SelectBuilder.SQL();
    }

    /**
     * Inserts one link row. The jdbcType of each value comes from its matching field-type
     * parameter through CntToSqlTypeEnum.
     */
    public static String getInsertMany2ManyChildrenIdsSQL(Map<String,String> params) {
        SqlBuilder.BEGIN();
        SqlBuilder.INSERT_INTO(params.get(ATT_REFER_TABLE));
        SqlBuilder.VALUES(
                params.get(ATT_KEY_COLUMN),
                "#{" + ATT_KEY_COLUMN_VALUE
                        + ", jdbcType=" + CntToSqlTypeEnum.forCode(params.get(ATT_KEY_COLUMN_FIELD_TYPE)) + "}");

        SqlBuilder.VALUES(
                params.get(ATT_LOOKUP_COLUMN),
                "#{" + ATT_LOOKUP_COLUMN_VALUE
                        + ", jdbcType=" + CntToSqlTypeEnum.forCode(params.get(ATT_LOOKUP_COLUMN_FIELD_TYPE)) + "}");

        return SqlBuilder.SQL();
    }

    /**
     * 获取实体锁主表 SQL语句字符串
     */
    public static String getLockEntitySQL(Map<String,String> params) throws DataException {
        String entityName = params.get("entityName");
        // The parameter map carries only a name, id and revision, so the latest definition of the
        // entity is used rather than a specific version.
        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
        boolean  hasProductTable = StringUtils.isNotEmpty(entityDef.getProductTableName()) ? true : false;
        boolean  hasCustomTable = StringUtils.isNotEmpty(entityDef.getCustomTableName()) ? true : false;
        String sqlStr = "";
        // The product table takes precedence, and the custom table is locked only when the
        // definition has no product table name. With neither table name, the result is the empty
        // string.
        if(hasProductTable){
            SelectBuilder.BEGIN();
            SelectBuilder.SELECT("id");
            SelectBuilder.FROM(entityDef.getProductTableName());
            SelectBuilder.WHERE("ID = #{id}");
            // Matching REVISION as well as ID means a stale revision selects no row, so nothing is
            // locked and no id comes back.
            SelectBuilder.WHERE("REVISION = #{revision}");
            // FOR UPDATE is appended to the built text, so the matched row stays locked until the
            // surrounding transaction ends.
            sqlStr = SelectBuilder.SQL().concat(" FOR UPDATE");

        }else if(hasCustomTable){
            SelectBuilder.BEGIN();
            SelectBuilder.SELECT("id");
            SelectBuilder.FROM(entityDef.getCustomTableName());
            SelectBuilder.WHERE("ID = #{id}");
            SelectBuilder.WHERE("REVISION = #{revision}");
            sqlStr = SelectBuilder.SQL().concat(" FOR UPDATE");
        }
        return sqlStr;
    }

    /**
     * 获取主实体id SQL语句字符串
     */
    public static String getMainEntityIdSQL(Map<String,String> params) throws DataException {
        String entityName = params.get("entityName");
        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
        // Dropping the last segment of the id field's path leaves the chain of field ids leading
        // to this entity; for example, main.lines.items.id gives main.lines.items.
        String path = StringUtils.substringBeforeLast(entityDef.getFieldDefinition("id").getFieldPath(), ".");
        // The walk always starts from the main entity of the entity's module, aliased m0_,
        // whichever entity was named.
        EntityDefinition parentEntityDef = EntityDefManager.getLatestEntityDefinition(
                EntityDefManager.getMainEntityNameInModule(entityDef.getModule()));
        FieldDefinition parentFieldDef = null;

        String parentTableAlias = "m0_";

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("SELECT %1$s.ID FROM %2$s %1$s ", parentTableAlias, parentEntityDef.getProductTableName()));

        // join each child table along the field path, starting below the main entity
        String[] fieldIds = StringUtils.split(path,".");
        // Index 0 is the main entity itself, so joins start at 1. For main.lines.items, i=1 finds
        // field lines on the main definition and joins its lookup entity as c1 ON m0_.ID = c1.<key
        // column>. Then i=2 joins items as c2 ON c1.ID = c2.<key column>, and the WHERE tests
        // c2.ID. A one-segment path adds no join and tests m0_.ID.
        for (int i=1; i<fieldIds.length; i++) {

            parentFieldDef = parentEntityDef.getFieldDefinition(fieldIds[i]) ;

            EntityDefinition childEntityDef = EntityDefManager.getLatestEntityDefinition(parentFieldDef.getEntityLookup());

            String childTableAlias = "c"+i;
            // The child row points to its parent through the column of the field named by the
            // parent field's entity lookup key, resolved in the child definition.
            sb.append(String.format("JOIN %1$s %2$s ON %3$s.ID = %2$s.%4$s ",
                    childEntityDef.getProductTableName(),
                    childTableAlias,
                    parentTableAlias,
                    childEntityDef.getFieldDefinition(parentFieldDef.getEntityLookupKey()).getColumnName() ));

            // Moving the parent definition and alias down one level makes the next field id
            // resolve against the child just joined.
            parentEntityDef = childEntityDef;
            parentTableAlias = childTableAlias;
        }

        // The id is matched on the deepest alias, so the query returns the id of the main entity
        // that owns that row.
        sb.append("WHERE "+parentTableAlias+"."+"ID"+" = #{"+"id"+"}");
        return sb.toString();
    }

}
