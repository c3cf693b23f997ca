/*
 * Converts a cell into a reference to another entity and stores the entity itself on the field.
 * Lookups follow the base class, except that RefKey columns resolve against rows of the same
 * import through refEntityMap, recording each such reference and the dependency between the two
 * entities.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.DependencyResolver;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.excel.ExcelFieldInfo;
import com.core.cbx.imp.exception.FieldConversionException;

import org.apache.commons.lang.StringUtils;

public class EntityFieldConverter extends AbstractEntityFieldConverter {
  private final String colId;
  private final FieldDefinition fieldDef;
  private final DependencyResolver entityDepResolver;

  public EntityFieldConverter(FieldDefinition fieldDef, EntityDefinition targetEntityDef,
      final String colId, DependencyResolver entityDepResolver) throws DataException {
    super(targetEntityDef);
    this.fieldDef = fieldDef;
    this.colId = colId;
    this.entityDepResolver = entityDepResolver;
  }

  @Override
  public void process() throws FieldConversionException {
    // set value to the field
    DynamicEntity targetEntity = getTargetEntity();
    // A blank cell stores null, clearing any previous value.
    entity.put(fieldDef.getFieldId(), targetEntity);
  }

  public DynamicEntity getTargetEntity() throws FieldConversionException {
    String fieldValue = CellValueUtils.getStringCellValue(cell);
    if (StringUtils.isBlank(fieldValue)) {
      // For null value, just return null
      return null;
    }
    return getTargetEntity(colId, fieldValue);
  }

  @Override
  protected DynamicEntity findFromRefEntityMap(String fieldId, String refKey) {
    // referenced entity in the worksheet
    DynamicEntity targetEntity = refEntityMap.get(refKey);
    ExcelFieldInfo refKeyField =
        new ExcelFieldInfo(cell.getRowIndex(), cell.getColumnIndex(), refKey, entity,
            fieldDef.getFieldId(), excelRow);
    // Every RefKey cell is recorded, found or not. Unmatched ones also go to notFoundRefKeyFields,
    // and the field gets null instead of an exception.
    refEntityFields.add(refKeyField);
    if (targetEntity == null) {
      notFoundRefKeyFields.add(refKeyField);
      return null;
    }
    // remember fields that refer to proxy child entities
    if (targetEntity.get("_$import.isProxyChildEntity") != null) {
      proxyEntityFields.add(refKeyField);
    }
    // Registers that this row's entity depends on the referenced one.
    entityDepResolver.addDependency(entity, targetEntity);
    return targetEntity;
  }

}
