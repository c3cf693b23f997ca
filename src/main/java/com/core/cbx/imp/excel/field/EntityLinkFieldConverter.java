/*
 * Resolves a cell to an entity through the base lookups but stores only the target's id on the
 * field, or null for a blank cell or an empty lookup. It does not override findFromRefEntityMap,
 * so a RefKey column throws while logEntityNotFoundError keeps its default of true.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.exception.FieldConversionException;

import org.apache.commons.lang.StringUtils;

public class EntityLinkFieldConverter extends AbstractEntityFieldConverter {
  private final String colId;
  private final FieldDefinition fieldDef;

  public EntityLinkFieldConverter(FieldDefinition fieldDef, EntityDefinition targetEntityDef,
      final String colId) throws DataException {
    super(targetEntityDef);
    this.fieldDef = fieldDef;
    this.colId = colId;
  }

  @Override
  public void process() throws FieldConversionException {
    // set value to the field
    DynamicEntity targetEntity = getTargetEntity();
    if (targetEntity == null) {
      entity.put(fieldDef.getFieldId(), null);
      return;
    }
    // getId() puts a plain id on the field rather than the entity object.
    entity.put(fieldDef.getFieldId(), targetEntity.getId());
  }

  public DynamicEntity getTargetEntity() throws FieldConversionException {
    String fieldValue = CellValueUtils.getStringCellValue(cell);
    if (StringUtils.isBlank(fieldValue)) {
      // For null value, just return null
      return null;
    }
    return getTargetEntity(colId, fieldValue);
  }

}
