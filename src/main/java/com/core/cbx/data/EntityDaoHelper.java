/*
 * Writes record trees through DynamicEntityMapper on a connection the caller gives. It picks
 * insert, update or delete from each record's new and deleted flags and from its map of modified
 * values. saveEntity writes one record's rows, stamps and revision, then its codelist link rows,
 * then passes its children to CollectionFieldSaver and prunes deleted children from memory.
 * deleteEntities removes children, links and rows depth first. doSaveOrDeleteManyToMany only
 * brings the refer-table link rows in line with a list of children.
 */
package com.core.cbx.data;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.saver.CollectionFieldSaver;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Writes records on a connection: their product and custom rows, their codelist links, their
 * children and their many-to-many links.
 */
public final class EntityDaoHelper {
    /**
     * Its definition supplies the table and column names that deleteCodelistLinks puts into its
     * SQL.
     */
    private static final String CODELIST_LINK_ENTITY = "CodelistLinkInfo";

    private EntityDaoHelper() {
    }

    /**
     * Looks up the definition of the record's own version, not the latest one. A missing
     * definition is raised as a DataException rather than returned as null.
     */
    private static EntityDefinition getEntityDefinition(DynamicEntity entity) throws DataException {
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        if (entityDef == null) {
            throw new DataException("000002", "Entity definition not found: " + entity.getEntityName() + " version "
                    + entity.getEntityVersion());
        }
        return entityDef;
    }

    /**
     * Inserts a new record, updates the modified columns of a loaded one, or deletes one marked
     * deleted; then its children.
     */
    public static void saveEntity(Connection conn, DynamicEntity entity) throws DataException {
        // A deleted record that was never stored has no rows, so nothing is written for it, not
        // even its children. A stored one is removed together with its children through
        // deleteEntities.
        if (entity.isDeletedEntity()) {
            if (!entity.isNewEntity()) {
                deleteEntities(conn, Collections.singletonList(entity));
            }
            return;
        }
        EntityDefinition entityDef = getEntityDefinition(entity);
        DynamicEntityMapper mapper = DaoFactory.getMapper(conn, DynamicEntityMapper.class);
        boolean hasRevision = entityDef.getFieldDefinition("revision") != null;
        // the entity of an entity-dynamic field is read back from the field "<fieldId>Entity"
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            Object ref = entity.get(fieldDef.getFieldId());
            if (EntityDefModel.isEntityDynamicFieldType(fieldDef.getFieldType()) && ref instanceof DynamicEntity) {
                entity.put(fieldDef.getFieldId() + "Entity", ((DynamicEntity) ref).getEntityName());
            }
        }
        // Stamping happens only when a row will actually be inserted or updated, so an unchanged
        // record keeps its updatedOn and updateUser.
        if (entity.isNewEntity() || hasModifiedColumn(entityDef, entity, true)
                || hasModifiedColumn(entityDef, entity, false)) {
            stampSystemFields(entityDef, entity);
        }
        if (entity.isNewEntity()) {
            // A revision the caller set is kept on insert; otherwise the first revision is 1.
            if (hasRevision && entity.getRevision() == null) {
                entity.setRevision(1L);
            }
            mapper.insertProductFields(entity);
            if (StringUtils.isNotEmpty(entityDef.getCustomTableName())) {
                mapper.insertCustomFields(entity);
            }
        } else if (hasModifiedColumn(entityDef, entity, true) || hasModifiedColumn(entityDef, entity, false)) {
            // Each update raises the revision by one, e.g. 3 becomes 4; a missing revision starts
            // at 1.
            if (hasRevision) {
                entity.setRevision(entity.getRevision() == null ? 1L : entity.getRevision() + 1);
            }
            // Product and custom rows are updated separately, each only when one of its own
            // columns changed. For example, a change to a custom field alone leaves the product
            // row untouched.
            if (hasModifiedColumn(entityDef, entity, true)) {
                mapper.updateProductFields(entity);
            }
            if (hasModifiedColumn(entityDef, entity, false)) {
                mapper.updateCustomFields(entity);
            }
        }
        // Runs after the row write on every save, but touches only codelist fields that are new or
        // modified.
        saveCodelistLinks(conn, entityDef, entity);
        List<FieldDefinition> childFieldDefs = EntityDefModel.getChildrenFieldDefinitions(entityDef);
        // This pass runs before CollectionFieldSaver, so new children already carry the parent's
        // domain when the saver handles them. A null child list counts as empty.
        for (FieldDefinition fieldDef : childFieldDefs) {
            Collection<DynamicEntity> children = entity.getEntityCollection(fieldDef.getFieldId());
            for (DynamicEntity child : children == null ? Collections.<DynamicEntity>emptyList() : children) {
                // a new child takes the domain of its parent
                if (child.isNewEntity() && child.getDomainId() == null) {
                    child.setDomainId(entity.getDomainId());
                }
            }
        }
        new CollectionFieldSaver(conn, entityDef).save(Collections.singletonList(entity));
        for (FieldDefinition fieldDef : childFieldDefs) {
            Collection<DynamicEntity> children = entity.getEntityCollection(fieldDef.getFieldId());
            if (children != null) {
                // After the write, children marked deleted are dropped from the parent's in-memory
                // lists. A null list is skipped.
                children.removeIf(DynamicEntity::isDeletedEntity);
            }
        }
    }

    /**
     * Where the definition has them: a new record's createdOn and createUser, unless given, and
     * updatedOn and updateUser of each write; the user's name (loginId@domainId).
     */
    private static void stampSystemFields(EntityDefinition entityDef, DynamicEntity entity) {
        // With no user, userName is null: updateUser is then cleared, and an empty createUser
        // stays empty. Both date fields share the one timestamp taken here.
        CntUser user = AuthenticationUtil.getUser();
        String userName = user == null ? null : user.getUsername();
        DateTime now = DateTime.now();
        if (entity.isNewEntity()) {
            stamp(entityDef, entity, "createdOn", now, false);
            stamp(entityDef, entity, "createUser", userName, false);
        }
        stamp(entityDef, entity, "updatedOn", now, true);
        stamp(entityDef, entity, "updateUser", userName, true);
    }

    private static void stamp(EntityDefinition entityDef, DynamicEntity entity, String fieldId, Object value,
            boolean replace) {
        // Nothing is set for a field the definition lacks. With replace false an existing value
        // wins, so a createdOn set by the caller is kept.
        if (entityDef.getFieldDefinition(fieldId) != null && (replace || entity.get(fieldId) == null)) {
            entity.put(fieldId, value);
        }
    }

    private static boolean hasModifiedColumn(EntityDefinition entityDef, DynamicEntity entity, boolean product) {
        // Fields not in the definition, without a column type or of children type are ignored. The
        // product flag chooses between product-table and custom-table columns.
        for (String fieldId : entity.getModifiedValueMap().keySet()) {
            FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
            if (fieldDef != null && fieldDef.isProductField() == product && StringUtils.isNotEmpty(fieldDef.getColumnType())
                    && !EntityDefModel.isChildrenType(fieldDef.getFieldType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A codelist field holding an item gets a link record (refId, fieldId, codelistId), which
     * replaces the old one when the field changes.
     */
    private static void saveCodelistLinks(Connection conn, EntityDefinition entityDef, DynamicEntity entity)
            throws DataException {
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            String fieldId = fieldDef.getFieldId();
            // Skips fields that are not codelists, and, on a loaded record, codelist fields that
            // are not in the modified map.
            if (!EntityDefModel.isCodelistDataType(fieldDef.getDataType())
                    || !(entity.isNewEntity() || entity.getModifiedValueMap().containsKey(fieldId))) {
                continue;
            }
            // A loaded record first loses this field's old link, so clearing the field leaves no
            // link at all.
            if (!entity.isNewEntity()) {
                deleteCodelistLinks(conn, entity, fieldId);
            }
            DynamicEntity codelist = entity.getEntity(fieldId);
            // The link row is inserted straight through the mapper, so it gets no system stamps
            // and no revision.
            if (codelist != null) {
                DynamicEntity link = DynamicEntityModel.createDynamicEntity(CODELIST_LINK_ENTITY);
                link.setDomainId(entity.getDomainId());
                link.put("refId", entity.getId());
                link.put("fieldId", fieldId);
                link.put("codelistId", codelist);
                DaoFactory.getMapper(conn, DynamicEntityMapper.class).insertProductFields(link);
            }
        }
    }

    /**
     * Deletes the codelist links of the record: of one field, or of all when fieldId is null.
     */
    private static void deleteCodelistLinks(Connection conn, DynamicEntity entity, String fieldId) throws DataException {
        // Requires the link definition to have refId and fieldId fields. Table and column names
        // are joined into the SQL text, while the ids are bound as #{} parameters.
        EntityDefinition linkDef = EntityDefManager.getLatestEntityDefinition(CODELIST_LINK_ENTITY);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("refId", entity.getId());
        params.put("fieldId", fieldId);
        // With fieldId null, the fieldId condition is left out, so every link of the record is
        // deleted.
        params.put("sql", "DELETE FROM " + linkDef.getProductTableName() + " WHERE "
                + linkDef.getFieldDefinition("refId").getColumnName() + " = #{refId}"
                + (fieldId == null ? "" : " AND " + linkDef.getFieldDefinition("fieldId").getColumnName() + " = #{fieldId}"));
        DaoFactory.getMapper(conn, DynamicEntityMapper.class).execDelete(params);
    }

    /**
     * Deletes the records with their children (those held in memory), their codelist links and
     * their many-to-many links.
     */
    public static void deleteEntities(Connection conn, Collection<? extends DynamicEntity> entities)
            throws DataException {
        DynamicEntityMapper mapper = DaoFactory.getMapper(conn, DynamicEntityMapper.class);
        for (DynamicEntity entity : entities) {
            // A new record has no rows yet, so it and its children are skipped.
            if (entity.isNewEntity()) {
                continue;
            }
            EntityDefinition entityDef = getEntityDefinition(entity);
            boolean hasCodelistField = false;
            for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
                // Set before the children check, so every field in the definition counts, not only
                // children fields.
                hasCodelistField |= EntityDefModel.isCodelistDataType(fieldDef.getDataType());
                Collection<DynamicEntity> children = entity.getEntityCollection(fieldDef.getFieldId());
                // Only children-type fields that have a list in memory are followed.
                if (!EntityDefModel.isChildrenType(fieldDef.getFieldType()) || children == null) {
                    continue;
                }
                // With a refer table the field is many-to-many: only the link rows are deleted and
                // the child records stay.
                if (StringUtils.isNotEmpty(fieldDef.getReferTable())) {
                    for (DynamicEntity child : children) {
                        mapper.deleteMany2ManyFields(fieldDef.getReferTable(), fieldDef.getKeyColumn(),
                                fieldDef.getLookupColumn(), entity.getId(), child.getId());
                    }
                } else {
                    // Owned children are deleted recursively before the parent's own rows.
                    deleteEntities(conn, children);
                }
            }
            if (hasCodelistField) {
                deleteCodelistLinks(conn, entity, null);
            }
            // The custom row goes before the product row, and both go after the children and the
            // codelist links.
            if (StringUtils.isNotEmpty(entityDef.getCustomTableName())) {
                mapper.deleteCustomFields(entity);
            }
            mapper.deleteProductFields(entity);
        }
    }

    /**
     * Links the children to the parent through the field's refer table, and unlinks those marked
     * deleted; the children themselves are not written.
     */
    public static void doSaveOrDeleteManyToMany(Connection conn, DynamicEntity parent, String fieldId,
            Collection<? extends DynamicEntity> children) throws DataException {
        FieldDefinition fieldDef = getEntityDefinition(parent).getFieldDefinition(fieldId);
        DynamicEntityMapper mapper = DaoFactory.getMapper(conn, DynamicEntityMapper.class);
        // The current links are read once, before the loop, and each child is compared with that
        // list.
        List<String> linkedIds = mapper.getMany2ManyChildrenIds(fieldDef.getReferTable(), fieldDef.getKeyColumn(),
                fieldDef.getLookupColumn(), parent.getId());
        for (DynamicEntity child : children) {
            boolean linked = linkedIds.contains(child.getId());
            // Only changes are written: a deleted child is unlinked if it is linked, and a kept
            // child is linked if it is not. Running the call again with the same list writes
            // nothing more.
            if (child.isDeletedEntity() && linked) {
                mapper.deleteMany2ManyFields(fieldDef.getReferTable(), fieldDef.getKeyColumn(), fieldDef.getLookupColumn(),
                        parent.getId(), child.getId());
            } else if (!child.isDeletedEntity() && !linked) {
                mapper.insertMany2ManyFields(fieldDef.getReferTable(), fieldDef.getKeyColumn(), "id", parent.getId(),
                        fieldDef.getLookupColumn(), "id", child.getId());
            }
        }
    }
}
