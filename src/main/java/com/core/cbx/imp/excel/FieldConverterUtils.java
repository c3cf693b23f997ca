package com.core.cbx.imp.excel;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.ImportConstants;
import com.core.cbx.imp.exception.FieldConversionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Utils for field conversion
 *
 */
public final class FieldConverterUtils {
    /**
     * LOGGER.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(FieldConverterUtils.class);

    private FieldConverterUtils() {
    }

    /**
     * Check if a colId is a system field
     *
     * @param colId
     * @return
     */
    public static boolean isSystemField(String colId) {
        // The id must match a SYS_FIELDS entry exactly; this is not a prefix match.
        return ImportConstants.SYS_FIELDS.contains(colId);
    }

    /**
     * If in current entity is a cancelled Main Entity and system config for this module is set
     * 1. If module = true / false value, return the value
     * 2. If no system config for this module, return the value when module = all
     * 3. If no system config for all module, return false
     *
     * @param dbEntity
     * @return
     */
    public static boolean needReplaceCancelEntity(DynamicEntity dbEntity) {
        // A module-level setting takes priority over the global one, and the global one over
        // false. Only main entities whose docStatus is "canceled" qualify. Any DataException gives
        // false.
        try {
            String entityName = dbEntity.getEntityName();
            if (!EntityDefManager.isMainEntity(entityName)) {
                return false;
            }

            if (!StringUtils.equals(dbEntity.getString("docStatus"), "canceled")) {
                return false;
            }

            String module = EntityDefManager.getModuleCodeByEntityName(entityName);
            SystemConfigManager sysConfig = SystemConfigManager.getInstance();
            String moduleSetting = sysConfig
                    .getConfigValue(String.format("import.%1$s.reactivateCanceledDoc", module));
            // A value that is set but is not a boolean word still wins here, and it converts to
            // false.
            if (moduleSetting != null) {
                return BooleanUtils.toBoolean(moduleSetting);
            }

            String globalSetting = sysConfig.getConfigValue("import.reactivateCanceledDoc");
            return BooleanUtils.toBoolean(globalSetting);

        } catch (DataException e) {
            return false;
        }
    }

    /**
     * Find the corresponding parent and add entity as children if it's a create action
     *
     * @param parentEntity
     * @param entity
     * @param proxyEntityFields
     * @param refEntityMap
     * @param excelRow
     * @return
     * @throws FieldConversionException
     */
    public static DynamicEntity findChildEntity(DynamicEntity parentEntity, DynamicEntity entity, List<ExcelFieldInfo> proxyEntityFields,
            Map<String, DynamicEntity> refEntityMap, ExcelRow excelRow) throws FieldConversionException {
        // skip binding parent if no new field will be update to the entity
        if (parentEntity.get("_$import.noModifyEntity") != null) {
            // The marker spreads to the child, so the whole subtree skips parent binding.
            entity.put("_$import.noModifyEntity", Boolean.TRUE);
            return entity;
        }

        Integer entityRowAction = getRowAction(entity);

        // Mode A, U or D is required for a child row. AL is rejected next.
        if (entityRowAction == ImportConstants.ROW_ACTION_UNKNOWN) {
            throw new FieldConversionException("Child entity row should have mode = A / U / D");
        }

        if (entityRowAction == ImportConstants.ROW_ACTION_ADD_WITH_LOOKUP) {
            throw new FieldConversionException("Child entity row cannot have mode = AL");
        }

        // For child entity, parentEntity must exists 
        entity.put("_$import.parent", parentEntity);

        // Get the corresponding parent collection
        Collection<DynamicEntity> children = getCorrespondingChildrenCollection(parentEntity, entity);

        // An update merges this row's values into the existing child and returns that child, not
        // the row entity. If no match is found, the lookup throws a conversion error.
        if (entityRowAction == ImportConstants.ROW_ACTION_UPDATE) {
            // Find the matched child entity from parent's child collection
            DynamicEntity foundChildEntity = findMatchedEntityFromChildrenCollection(children, entity, proxyEntityFields, refEntityMap,
                excelRow);

            copyModifiedAndImportUsedFields(entity, foundChildEntity);

            return foundChildEntity;
        } else if (entityRowAction == ImportConstants.ROW_ACTION_DELETE) {
            // A delete marks the matched existing child. The row entity itself is not added to the
            // collection.
            DynamicEntity foundChildEntity = findMatchedEntityFromChildrenCollection(children, entity, proxyEntityFields, refEntityMap,
                excelRow);
            foundChildEntity.setDeletedEntity();
            return foundChildEntity;
        }

        // Only an add reaches here, and it appends the row entity to the parent's collection.
        children.add(entity);

        return entity;
    }

    /**
     * Lookup and find the corresponding entity by _Key field or lookup fields from parent's collection
     *
     * @param children
     * @param entity
     * @param proxyEntityFields
     * @param excelRow
     * @return
     * @throws FieldConversionException
     */
    private static DynamicEntity findMatchedEntityFromChildrenCollection(Collection<DynamicEntity> children, DynamicEntity entity,
            List<ExcelFieldInfo> proxyEntityFields, Map<String, DynamicEntity> refEntityMap, ExcelRow excelRow)
            throws FieldConversionException {
        if (CollectionUtils.isEmpty(children)) {
            LOGGER.debug("Corresponding parent collection is empty, cannot find the matched child entity");
            throw new FieldConversionException("Cannot find the corresponding child entity in parent entity");
        }

        // Any proxy field that pointed at the row entity is redirected to the matched child. Those
        // proxies are then removed from proxyEntityFields, so later rows will not reprocess them.
        DynamicEntity matchedChildEntity = findMatchedChildEntity(children, entity, refEntityMap, excelRow);
        if (matchedChildEntity == null) {
            throw new FieldConversionException("Cannot find the corresponding child entity in parent entity");
        }

        // Fill back the proxy field if any
        List<ExcelFieldInfo> processedProxyEntityFields = new ArrayList<ExcelFieldInfo>();
        for (ExcelFieldInfo proxyEntityField : proxyEntityFields) {
            DynamicEntity targetEntity = proxyEntityField.getEntity();
            String proxyFieldId = proxyEntityField.getFieldId();
            DynamicEntity proxyEntity = targetEntity.getEntity(proxyFieldId);
            if (proxyEntity != null) {
                // This is an identity check, so only references to this exact row entity are
                // replaced.
                if (proxyEntity == entity) {
                    // It's the field proxy field
                    processedProxyEntityFields.add(proxyEntityField);
                    targetEntity.put(proxyFieldId, matchedChildEntity);
                }
            } else {
                LOGGER.debug("ProxyEntityField.targetEntity is null.");
            }
        }
        proxyEntityFields.removeAll(processedProxyEntityFields);

        return matchedChildEntity;
    }

    /**
     * Lookup the correspinding entity based on the excel row
     *
     * @param children
     * @param entity
     * @param excelRow
     * @return
     * @throws FieldConversionException
     */
    private static DynamicEntity findMatchedChildEntity(Collection<DynamicEntity> children, DynamicEntity entity,
            Map<String, DynamicEntity> refEntityMap, ExcelRow excelRow) throws FieldConversionException {
        String keyField = null;
        String keyFieldValue = null;
        // Find the _Key, _Key_firstName or such for lookup
        for (String fieldId : excelRow.getFieldIds()) {
            // Only the first column starting with "_Key" is used, in the order that getFieldIds
            // returns them.
            if (fieldId.startsWith("_Key")) {
                keyField = fieldId;
                keyFieldValue = excelRow.getStringValue(fieldId);
                break;
            }
        }

        if (keyField == null) {
            throw new FieldConversionException("Cannot find the corresponding _Key field");
        }

        DynamicEntity matchedChildEntity = null;

        // For example, "_Key_firstName_lastName" splits to ["Key","firstName","lastName"]. The
        // field names after "Key" then become the lookup fields.
        String[] lookupFields = StringUtils.split(keyField, '_');
        if (lookupFields.length > 1) {
            // Look up by lookup fields instead of use the key id
            String[] lookupFieldIds = Arrays.copyOfRange(lookupFields, 1, lookupFields.length);
            // Find the corresponding values for those fields
            String[] lookupFieldValues = findCorrespondingLookupFieldValues(entity.getEntityName(), excelRow, lookupFieldIds);

            for (DynamicEntity childEntity : children) {
                boolean matched = true;

                for (int i = 0; i < lookupFieldIds.length; i++) {
                    String lookupFieldId = lookupFieldIds[i];
                    String fieldValue1 = getFieldStringValue(childEntity, lookupFieldId);
                    String fieldValue2 = lookupFieldValues[i];
                    // A blank value on the child never matches, even when the row's value is also
                    // blank. All lookup fields must be equal for a match.
                    if (StringUtils.isBlank(fieldValue1) || !fieldValue1.equals(fieldValue2)) {
                        matched = false;
                        break;
                    }
                }

                if (matched) {
                    matchedChildEntity = childEntity;
                    break;
                }
            }
        } else {
            // Only the bare "_Key" column reaches here. Its value is compared against both the
            // child's id and its reference.
            if (StringUtils.isBlank(keyFieldValue)) {
                LOGGER.debug("Value of _Key is blank, cannot find the corresponding child entity in parent entity");
                return null;
            }

            for (DynamicEntity childEntity : children) {
                if (keyFieldValue.equals(childEntity.getId()) || keyFieldValue.equals(childEntity.getReference())) {
                    matchedChildEntity = childEntity;
                    break;
                }
            }
        }

        if (matchedChildEntity == null) {
            LOGGER.debug("Cannot find corresponding child entity in parent entity");
            return null;
        }

        // The match is registered under the _Key value, so other rows can refer to this entity.
        // With composite keys the value may be blank, and then nothing is registered.
        if (!StringUtils.isBlank(keyFieldValue)) {
            refEntityMap.put(keyFieldValue, matchedChildEntity);
        }

        return matchedChildEntity;
    }

    /**
     * Copy all modified values and _$import.* values from current entity to found entity
     *
     * @param fromEntity
     * @param toEntity
     */
    private static void copyModifiedAndImportUsedFields(DynamicEntity fromEntity, DynamicEntity toEntity) {
        // System fields are not copied, so the existing child keeps its own values.
        for (Map.Entry<String, Object> modifiedEntry : fromEntity.getModifiedValueMap().entrySet()) {
            String currentFieldId = modifiedEntry.getKey();
            if (isSystemField(currentFieldId)) {
                continue;
            }

            toEntity.put(currentFieldId, modifiedEntry.getValue());
        }

        for (String impField : ImportConstants.IMPORT_USED_FIELDS) {
            Object value = fromEntity.get(impField);
            if (value != null) {
                toEntity.put(impField, value);
            }
        }

        // Copy all the _$import.* xxx value for the transient fields used to determine behavior
        for (Map.Entry<String, Object> entry : fromEntity.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("_$import.")) {
                toEntity.put(key, entry.getValue());
            }
        }
    }

    /**
     * Find the corresponding values for specified lookup field from the row 
     *
     * @param entityName
     * @param row
     * @param lookupFieldIds
     * @return
     */
    private static String[] findCorrespondingLookupFieldValues(String entityName, ExcelRow row, String[] lookupFieldIds) {
        String[] returnValues = new String[lookupFieldIds.length];

        for (int i = 0; i < lookupFieldIds.length; i++) {
            String lookupFieldId = lookupFieldIds[i];
            // Values are read with their type, so they should match the form that getString
            // returns for the child's fields.
            returnValues[i] = row.getStringValueWithType(lookupFieldId);
        }

        return returnValues;
    }

    private static Integer getRowAction(DynamicEntity entity) {
        // Callers compare this with == against constants. That works only while the constants
        // unbox to int, and a missing value would throw a NullPointerException.
        return (Integer) entity.get("_$import.rowAction");
    }

    private static String getFieldStringValue(DynamicEntity entity, String lookupFieldId) {
        return entity.getString(lookupFieldId);
    }

    /**
     * Get the corresponding children collection from the parent entity
     *
     * @param parentEntity
     * @param entity
     * @return
     * @throws FieldConversionException
     */
    private static Collection<DynamicEntity> getCorrespondingChildrenCollection(DynamicEntity parentEntity, DynamicEntity entity)
            throws FieldConversionException {
        String currentCollectionfieldId = getCorrespondingChildCollectionFieldIdFromParentEntity(parentEntity.getEntityName(),
            entity.getEntityName());
        Collection<DynamicEntity> children = parentEntity.getEntityCollection(currentCollectionfieldId);
        // The collection is created and attached when it is absent, so adds always have a place to
        // go.
        if (children == null) {
            children = new ArrayList<DynamicEntity>();
            parentEntity.putValue(currentCollectionfieldId, children);
        }
        return children;
    }

    private static String getCorrespondingChildCollectionFieldIdFromParentEntity(String parentEntityName, String entityName)
            throws FieldConversionException {
        EntityDefinition parentEntityDef = null;
        try {
            parentEntityDef = EntityDefManager.getLatestEntityDefinition(parentEntityName);
        } catch (DataException e) {
            throw new FieldConversionException(
                String.format("Error in getting entity definition for parent entity: %1$s", parentEntityName), e);
        }

        List<FieldDefinition> fieldDefs = EntityDefModel.getChildrenFieldDefinitions(parentEntityDef);
        // The first child collection whose lookup is this entity name wins. If the parent has two
        // collections of the same entity type, rows always go to the first.
        for (FieldDefinition fieldDef : fieldDefs) {
            if (StringUtils.equals(fieldDef.getEntityLookup(), entityName)) {
                return fieldDef.getFieldId();
            }
        }

        throw new FieldConversionException(String.format(
            "Cannot find corresponding child collection field id for entity: %1$s in parent entity: %2$s", entityName, parentEntityName));
    }
}
