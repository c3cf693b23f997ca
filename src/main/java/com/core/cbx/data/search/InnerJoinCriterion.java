package com.core.cbx.data.search;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A query on child records, joined up to the root records through the parent path. The main
 * restrictions apply to the root entity, the others to the child entity.
 */
public class InnerJoinCriterion extends Criterion {
    /**
     * Index 0 is the root entity, and the last step is the direct parent of the child entity.
     */
    private final List<PathInfo> parentPath;
    private final List<Restriction> mainRestrictions = new ArrayList<Restriction>();

    /**
     * One step of the path: an entity and its field that leads to the next entity.
     */
    public static class PathInfo {
        private final EntityDefinition entityDef;
        private final FieldDefinition fieldDef;

        public PathInfo(EntityDefinition entityDef, FieldDefinition fieldDef) {
            this.entityDef = entityDef;
            this.fieldDef = fieldDef;
        }

        public EntityDefinition getEntityDef() {
            return entityDef;
        }

        public FieldDefinition getFieldDef() {
            return fieldDef;
        }
    }

    public InnerJoinCriterion(EntityDefinition targetEntityDef, List<PathInfo> parentPath) throws DataException {
        super(targetEntityDef, null);
        this.parentPath = parentPath;
    }

    public void addMainRestriction(Restriction restriction) {
        if (restriction != null) {
            mainRestrictions.add(restriction);
        }
    }

    /**
     * Each parent table joins on the lookup key of the field below it; a many-to-many field joins
     * through its refer table, whose key column then gives the lookup key of the child.
     */
    @Override
    protected void appendJoins(StringBuilder sql, List<String> selects, List<String> conditions)
            throws DataException {
        EntityDefinition childDef = getEntityDef();
        String childAlias = ALIAS;
        String childCustomAlias = CUSTOM_ALIAS;
        // This walks up from the child to the root, so each parent table joins on the table joined
        // just before it.
        for (int i = parentPath.size() - 1; i >= 0; i--) {
            PathInfo step = parentPath.get(i);
            FieldDefinition fieldDef = step.getFieldDef();
            // For example, a path of two steps joins P1 to the child T, then P0 to P1.
            String alias = "P" + i;
            if (StringUtils.isNotEmpty(fieldDef.getReferTable())) {
                sql.append(" JOIN ").append(fieldDef.getReferTable()).append(" R").append(i).append(" ON R").append(i)
                        .append('.').append(fieldDef.getLookupColumn()).append(" = ").append(childAlias).append(".ID");
                sql.append(" JOIN ").append(step.getEntityDef().getProductTableName()).append(' ').append(alias)
                        .append(" ON ").append(alias).append(".ID = R").append(i).append('.').append(fieldDef.getKeyColumn());
                // The parent id from the refer table is selected under the lookup key name, so
                // each child row carries its parent's id.
                selects.add("R" + i + "." + fieldDef.getKeyColumn() + " AS \"" + fieldDef.getEntityLookupKey() + "\"");
            } else {
                sql.append(" JOIN ").append(step.getEntityDef().getProductTableName()).append(' ').append(alias)
                        .append(" ON ").append(alias).append(".ID = ")
                        .append(getColumn(childDef, childAlias, childCustomAlias, fieldDef.getEntityLookupKey()));
            }
            childDef = step.getEntityDef();
            childAlias = alias;
            childCustomAlias = alias + "C";
        }
        // parentPath must not be empty, because get(0) would throw; P0 is always the root.
        EntityDefinition rootDef = parentPath.get(0).getEntityDef();
        if (StringUtils.isNotEmpty(rootDef.getCustomTableName())) {
            sql.append(" LEFT JOIN ").append(rootDef.getCustomTableName()).append(" P0C ON P0C.ID = P0.ID");
        }
        for (Restriction restriction : mainRestrictions) {
            // Main restrictions are rendered with the root's aliases, so their fields must be
            // fields of the root entity.
            conditions.add(restriction.toSQL(this, rootDef, "P0", "P0C"));
        }
    }
}
