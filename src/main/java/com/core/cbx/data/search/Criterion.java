/*
 * Builds one SELECT on an entity's product table, plus its custom table when present, from the
 * field definitions, restrictions and orders. toSQL rebuilds the parameter list from the start.
 * Restrictions and orders call back into addParameter and getColumn while rendering, so the
 * placeholders and aliased columns stay consistent. Subclasses extend the query by overriding
 * appendJoins, which runs after the field columns are chosen and before the restriction conditions
 * are added.
 */
package com.core.cbx.data.search;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A query on the records of one entity: restrictions joined with AND, orders and the fields to
 * select (all when none is given). toSQL renders it for DynamicEntityMapper, whose parameter is
 * named "criterion"; the values are bound from getParameters.
 */
public class Criterion {
    /**
     * T aliases the product table and TC the custom table that is left-joined to it on ID.
     */
    protected static final String ALIAS = "T";
    protected static final String CUSTOM_ALIAS = "TC";
    private final EntityDefinition entityDef;
    private final List<Restriction> restrictions = new ArrayList<Restriction>();
    private final List<Order> orders = new ArrayList<Order>();
    /**
     * There is no setter, so callers fill this list through getDeniedFields; a denied field is
     * left out of the select even when it is requested.
     */
    private final List<String> deniedFields = new ArrayList<String>();
    private List<String> selectFields = new ArrayList<String>();
    /**
     * Each value's index in this list is the index named in its placeholder.
     */
    private final List<Object> parameters = new ArrayList<Object>();

    public Criterion(String entityName) throws DataException {
        this(EntityDefManager.getLatestEntityDefinition(entityName), entityName);
    }

    public Criterion(String entityName, int entityVersion) throws DataException {
        this(EntityDefManager.getEntityDefinition(entityName, entityVersion), entityName);
    }

    public Criterion(EntityDefinition entityDef) throws DataException {
        this(entityDef, null);
    }

    /**
     * entityName is used only in the error text; the EntityDefinition constructor passes null.
     */
    protected Criterion(EntityDefinition entityDef, String entityName) throws DataException {
        if (entityDef == null) {
            throw new DataException("000002", "Entity definition not found: " + entityName);
        }
        this.entityDef = entityDef;
    }

    public EntityDefinition getEntityDef() {
        return entityDef;
    }

    /**
     * A null restriction is left out.
     */
    public void addRestriction(Restriction restriction) {
        if (restriction != null) {
            restrictions.add(restriction);
        }
    }

    /**
     * The restrictions as added, which the query joins with AND.
     */
    public List<Restriction> getOrigRestrictions() {
        return restrictions;
    }

    public void addOrder(Order order) {
        orders.add(order);
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    /**
     * Only these fields, and the id, are selected; an empty list selects all.
     */
    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields == null ? new ArrayList<String>() : selectFields;
    }

    public List<String> getDeniedFields() {
        return deniedFields;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    /**
     * Returns a MyBatis placeholder for the value just added; the third value added gives
     * "#{criterion.parameters[2]}".
     */
    String addParameter(Object value) {
        parameters.add(value);
        return "#{criterion.parameters[" + (parameters.size() - 1) + "]}";
    }

    /**
     * The table alias and column of a field of the entity.
     */
    String getColumn(EntityDefinition def, String productAlias, String customAlias, String fieldId)
            throws DataException {
        FieldDefinition fieldDef = def.getFieldDefinition(fieldId);
        // A field that is missing, or that has no column name, fails with "000003" rather than
        // producing bad SQL.
        if (fieldDef == null || StringUtils.isEmpty(fieldDef.getColumnName())) {
            throw new DataException("000003", "No column for field " + def.getEntityName() + "." + fieldId);
        }
        // Product fields take the product alias and the rest take the custom alias; a custom field
        // with column X on the main entity gives "TC.X".
        return (fieldDef.isProductField() ? productAlias : customAlias) + "." + fieldDef.getColumnName();
    }

    protected String getTables(EntityDefinition def, String productAlias, String customAlias) {
        String tables = def.getProductTableName() + " " + productAlias;
        // A LEFT JOIN keeps records that have no custom row; their custom columns come back null.
        if (StringUtils.isNotEmpty(def.getCustomTableName())) {
            tables += " LEFT JOIN " + def.getCustomTableName() + " " + customAlias + " ON " + customAlias + ".ID = "
                    + productAlias + ".ID";
        }
        return tables;
    }

    /**
     * Adds the joins to other tables, and their conditions; none here.
     */
    protected void appendJoins(StringBuilder sql, List<String> selects, List<String> conditions)
            throws DataException {
    }

    public String toSQL() throws DataException {
        // Clearing the parameters first means a second call rebinds from index 0 and does not pile
        // up duplicate values.
        parameters.clear();
        List<String> selects = new ArrayList<String>();
        // The entity name and version are bound as cast parameters, so every row carries them as
        // constant columns.
        selects.add("CAST(" + addParameter(entityDef.getEntityName()) + " AS VARCHAR) AS \"entityName\"");
        selects.add("CAST(" + addParameter(entityDef.getEntityVersion()) + " AS INT) AS \"entityVersion\"");
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            String fieldId = fieldDef.getFieldId();
            // A field is selected only if it has a column type, is not a children field and is not
            // denied. When a select list is set, the field must be in it, except that "id" is
            // always kept unless denied.
            if (StringUtils.isNotEmpty(fieldDef.getColumnType()) && !EntityDefModel.isChildrenType(fieldDef.getFieldType())
                    && !deniedFields.contains(fieldId)
                    && (selectFields.isEmpty() || selectFields.contains(fieldId) || "id".equals(fieldId))) {
                selects.add(getColumn(entityDef, ALIAS, CUSTOM_ALIAS, fieldId) + " AS \"" + fieldId + "\"");
            }
        }
        StringBuilder joins = new StringBuilder();
        List<String> conditions = new ArrayList<String>();
        // Subclass conditions go in before the restrictions, and any columns it adds come after
        // the field columns; its join text follows the FROM tables.
        appendJoins(joins, selects, conditions);
        for (Restriction restriction : restrictions) {
            conditions.add(restriction.toSQL(this, entityDef, ALIAS, CUSTOM_ALIAS));
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(StringUtils.join(selects, ", "));
        sql.append(" FROM ").append(getTables(entityDef, ALIAS, CUSTOM_ALIAS)).append(joins);
        // With no conditions, the WHERE clause is left out entirely.
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(StringUtils.join(conditions, " AND "));
        }
        List<String> orderBy = new ArrayList<String>();
        for (Order order : orders) {
            orderBy.add(order.toSQL(this, entityDef, ALIAS, CUSTOM_ALIAS));
        }
        // Orders are applied in the order they were added.
        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(StringUtils.join(orderBy, ", "));
        }
        return sql.toString();
    }
}
