/*
 * Builds search conditions as a small tree: each leaf holds a field, an operator and a value, and
 * each AND/OR junction holds a list of child restrictions. toSQL walks the tree depth first. It
 * asks the criterion for each field's column and hands every value to criterion.addParameter,
 * whose returned placeholder text goes into the SQL, so parameters are registered in the order
 * they appear. clone copies the tree so that a copy's junction lists are separate from the
 * original's.
 */
package com.core.cbx.data.search;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A condition on the fields of an entity, rendered into SQL by the criterion that holds it. Values
 * become SQL parameters.
 */
public class Restriction implements Cloneable {
    private final String field;
    private final String operator;
    private final Object value;
    /**
     * Set only for AND/OR junctions; leaves keep it null, and toSQL and clone use that to tell the
     * two apart.
     */
    private List<Restriction> restrictions;

    private Restriction(String field, String operator, Object value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    /**
     * Copies the given list into a new one, dropping null entries; field and value stay null.
     */
    private static Restriction junction(String operator, List<Restriction> restrictions) {
        Restriction result = new Restriction(null, operator, null);
        result.restrictions = new ArrayList<Restriction>();
        for (Restriction restriction : restrictions) {
            if (restriction != null) {
                result.restrictions.add(restriction);
            }
        }
        return result;
    }

    /**
     * A null value matches a null field.
     */
    public static Restriction eq(String field, Object value) {
        return new Restriction(field, "=", value);
    }

    /**
     * A null value matches a field that is not null.
     */
    public static Restriction ne(String field, Object value) {
        return new Restriction(field, "<>", value);
    }

    public static Restriction gt(String field, Object value) {
        return new Restriction(field, ">", value);
    }

    public static Restriction ge(String field, Object value) {
        return new Restriction(field, ">=", value);
    }

    public static Restriction lt(String field, Object value) {
        return new Restriction(field, "<", value);
    }

    public static Restriction isNull(String field) {
        return new Restriction(field, "IS NULL", null);
    }

    public static Restriction isNotNull(String field) {
        return new Restriction(field, "IS NOT NULL", null);
    }

    /**
     * No values match nothing.
     */
    public static Restriction in(String field, Object... values) {
        return new Restriction(field, "IN", values);
    }

    /**
     * Null restrictions are left out; with none left it matches everything.
     */
    public static Restriction and(Restriction... restrictions) {
        return junction("AND", Arrays.asList(restrictions));
    }

    public static Restriction and(List<Restriction> restrictions) {
        return junction("AND", restrictions);
    }

    public static Restriction or(Restriction... restrictions) {
        return junction("OR", Arrays.asList(restrictions));
    }

    /**
     * A condition in SQL whose "?" take the parameters in turn; "{TABLE}" stands for the alias of
     * the entity's product table TABLE in the query.
     */
    public static Restriction sqlRestriction(String sql, Object[] params) {
        // The SQL text is kept in field and the parameter array in value, and the operator "SQL"
        // marks the case for toSQL.
        return new Restriction(sql, "SQL", params);
    }

    /**
     * Renders the condition on the entity whose product and custom tables have the given aliases.
     */
    String toSQL(Criterion criterion, EntityDefinition entityDef, String productAlias, String customAlias)
            throws DataException {
        // Children render in list order, so their parameters are added in that order. A junction
        // with no children renders as 1=1 whatever its operator; e.g. and(eq("a", 1), or()) gives
        // "(<column of a> = <placeholder> AND 1=1)".
        if (restrictions != null) {
            List<String> parts = new ArrayList<String>();
            for (Restriction restriction : restrictions) {
                parts.add(restriction.toSQL(criterion, entityDef, productAlias, customAlias));
            }
            return parts.isEmpty() ? "1=1" : "(" + StringUtils.join(parts, " " + operator + " ") + ")";
        }
        if ("SQL".equals(operator)) {
            // Only the token naming this entity's product table is replaced by its alias. Every
            // '?' in the text, even one inside a quoted literal, takes the next parameter, so
            // params needs at least as many entries as there are '?'.
            String sql = StringUtils.replace(field, "{" + entityDef.getProductTableName() + "}", productAlias);
            StringBuilder result = new StringBuilder("(");
            int param = 0;
            for (char c : sql.toCharArray()) {
                result.append(c == '?' ? criterion.addParameter(((Object[]) value)[param++]) : String.valueOf(c));
            }
            return result.append(')').toString();
        }
        String column = criterion.getColumn(entityDef, productAlias, customAlias, field);
        if ("IN".equals(operator)) {
            Object[] values = (Object[]) value;
            // An empty list renders as the always-false 1=0 rather than the invalid "IN ()".
            if (values.length == 0) {
                return "1=0";
            }
            List<String> placeholders = new ArrayList<String>();
            for (Object item : values) {
                placeholders.add(criterion.addParameter(item));
            }
            return column + " IN (" + StringUtils.join(placeholders, ", ") + ")";
        }
        // eq and ne with a null value become null tests: eq("a", null) renders "<column> IS NULL"
        // and ne("a", null) renders "<column> IS NOT NULL", with no parameter added.
        if (value == null && ("=".equals(operator) || "<>".equals(operator))) {
            return column + ("=".equals(operator) ? " IS NULL" : " IS NOT NULL");
        }
        // isNull and isNotNull hold their whole test in the operator and add no parameter.
        if (value == null) {
            return column + " " + operator;
        }
        return column + " " + operator + " " + criterion.addParameter(value);
    }

    @Override
    public Restriction clone() {
        try {
            // The shallow copy shares field, operator and value, including the IN and SQL arrays;
            // only the junction list is rebuilt, with each child cloned in turn.
            Restriction result = (Restriction) super.clone();
            if (restrictions != null) {
                result.restrictions = new ArrayList<Restriction>();
                for (Restriction restriction : restrictions) {
                    result.restrictions.add(restriction.clone());
                }
            }
            return result;
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
