/*
 * Chooses a FieldConverter for one spreadsheet column id by testing the id in a fixed order, where
 * the first match wins: blank ids, system fields, reserved key columns, and then the entity
 * definition of the field named before the first underscore. Among field-definition checks,
 * selection comes before codelist, entity-link and entity types. A DataException while loading a
 * target entity definition is logged, and matching moves on to the next check. If nothing else
 * applies, the result is a NormalFieldConverter.
 */
package com.core.cbx.imp.excel;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.DependencyResolver;
import com.core.cbx.imp.excel.field.CodelistFieldConverter;
import com.core.cbx.imp.excel.field.DbKeyFieldConverter;
import com.core.cbx.imp.excel.field.DummyFieldConverter;
import com.core.cbx.imp.excel.field.EntityFieldConverter;
import com.core.cbx.imp.excel.field.EntityLinkFieldConverter;
import com.core.cbx.imp.excel.field.FieldConverter;
import com.core.cbx.imp.excel.field.HclNodeFieldConverter;
import com.core.cbx.imp.excel.field.ImageFieldConverter;
import com.core.cbx.imp.excel.field.KeyFieldConverter;
import com.core.cbx.imp.excel.field.NormalFieldConverter;
import com.core.cbx.imp.excel.field.RefKeyFieldConverter;
import com.core.cbx.imp.excel.field.RefRowFieldConverter;
import com.core.cbx.imp.excel.field.SelectionFieldConverter;

import org.apache.commons.lang.StringUtils;

/**
 * Factory for getting the field converter
 */
public final class FieldConverterFactory {

    /**
     * LOGGER.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(FieldConverterFactory.class);

    /**
     * One shared instance is returned for blank ids and skipped system fields. The HclNode suffix
     * case builds its own instance.
     */
    private static final DummyFieldConverter DUMMY_FIELD_CONVERTER = new DummyFieldConverter();

    private FieldConverterFactory() {
    }

    public static FieldConverter getFieldConverter(EntityDefinition entityDef, String colId, ExcelRow excelRow, PictureRetriever pictureRetriever,
            DependencyResolver depResolver) {
        if (StringUtils.isBlank(colId)) {
            return DUMMY_FIELD_CONVERTER;
        }

        // System columns are ignored unless the import.overrideSystemFields config enables
        // overriding.
        if (FieldConverterUtils.isSystemField(colId) && skipOverrideSystemFields()) {
            return DUMMY_FIELD_CONVERTER;
        }

        // A prefix match also catches suffixed variants such as "_Key_code", while "_RefKey" and
        // "_RefRow" must match exactly.
        if (StringUtils.startsWith(colId, "_Key")) {
            return new KeyFieldConverter(entityDef, colId);
        }

        if (StringUtils.startsWith(colId, "_DbKey")) {
            return new DbKeyFieldConverter(entityDef, colId);
        }

        if (StringUtils.equals(colId, "_RefKey")) {
            return new RefKeyFieldConverter();
        }

        if (StringUtils.equals(colId, "_RefRow")) {
            return new RefRowFieldConverter();
        }

        // Commons-lang split drops empty tokens, so "supplier_name" gives ["supplier","name"] and
        // "_x" gives ["x"]; only the first token names the field.
        String[] fieldIds = StringUtils.split(colId, "_");
        String fieldId = fieldIds[0];
        FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
        // Columns naming no defined field yield null rather than a converter, so callers must
        // handle null.
        if (fieldDef == null) {
            return null;
        }

        if (EntityDefModel.isSelectionFieldType(fieldDef.getFieldType())) {
            return new SelectionFieldConverter(fieldDef, colId, depResolver);
        }

        if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
            return new CodelistFieldConverter(fieldDef);
        }

        if (EntityDefModel.isEntityLinkFieldType(fieldDef.getFieldType())) {
            try {
                EntityDefinition targetEntityDef = EntityDefManager.getLatestEntityDefinition(fieldDef.getEntityLookup());
                return new EntityLinkFieldConverter(fieldDef, targetEntityDef, colId);
            } catch (DataException e) {
                LOGGER.warn("INFO", "Error in creating the EntityFieldConverter for entity-link field", e);
            }
        }

        if (EntityDefModel.isEntityType(fieldDef.getFieldType())) {

            String targetEntityName = fieldDef.getEntityLookup();
            if ("HclNode".equals(targetEntityName)) {
                // A suffixed HclNode column such as "category_hcl" gets a dummy converter; the
                // bare column "category" reads that sibling cell to get the hierarchy name.
                if (fieldIds.length > 1) {
                    return new DummyFieldConverter();
                }
                String hclName = excelRow.getStringValue(fieldId + "_hcl");
                return new HclNodeFieldConverter(fieldDef, hclName);
            } else if ("Image".equals(targetEntityName)) {
                return new ImageFieldConverter(fieldDef, pictureRetriever);
            }

            try {
                EntityDefinition targetEntityDef = EntityDefManager.getLatestEntityDefinition(fieldDef.getEntityLookup());
                return new EntityFieldConverter(fieldDef, targetEntityDef, colId, depResolver);
            } catch (DataException e) {
                // If the target definition cannot be loaded, the field is converted as a normal
                // field.
                LOGGER.warn("INFO", "Error in creating the EntityFieldConverter", e);
            }
        }

        return new NormalFieldConverter(fieldDef);
    }

    private static boolean skipOverrideSystemFields() {
        String configValue = SystemConfigManager.getInstance().getConfigValue("import.overrideSystemFields");
        // Returns true, meaning skip, unless the value equals "true" ignoring case. For example,
        // null or "false" gives true, and "TRUE" gives false.
        return !StringUtils.equalsIgnoreCase(configValue, "true") || StringUtils.isBlank(configValue);
    }
}
