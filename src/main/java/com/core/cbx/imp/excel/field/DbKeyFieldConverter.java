/*
 * Handles a DB key column that lets a row being added take an existing main-entity record. The
 * constructor strips the first character of the column id and turns off not-found errors, so a
 * missing record leaves the row's own entity in place. On a match, the row's entity is either
 * replaced by the DB record or paired with it in cancelEntityMap. The entity that remains is
 * registered in refEntityMap under the key value so that RefKey columns can find it.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.imp.ImportConstants;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.excel.FieldConverterUtils;
import com.core.cbx.imp.exception.FieldConversionException;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

public class DbKeyFieldConverter extends AbstractEntityFieldConverter {
  private final String colId;

  public DbKeyFieldConverter(EntityDefinition entityDef, String colId) {
    super(entityDef);
    // Drops the leading character, so "_OrgUnit_unitCode" becomes "OrgUnit_unitCode" before being
    // split on underscores.
    this.colId = colId.substring(1);
    this.logEntityNotFoundError = false;
  }

  @Override
  public void process() throws FieldConversionException {
    Integer rowAction = getRowAction();
    // Only rows whose action is ROW_ACTION_ADD may carry a DB key; any other action rejects the
    // row.
    if (rowAction != ImportConstants.ROW_ACTION_ADD) {
      // entity._DBKey can only work with mode = A
      throw new FieldConversionException("_DBKey can only work with mode = A, no DB entity will be loaded");
    }

    // get main entity key field value
    String fieldValue = CellValueUtils.getStringCellValue(cell);
    // A blank key returns before refEntityMap is touched, so no RefKey can point at this row
    // through it.
    if (StringUtils.isBlank(fieldValue)) {
      // the db key column is empty
      return;
    }
    // only main entities can be loaded from DB
    if (!EntityDefManager.isMainEntity(targetEntityDef.getEntityName())) {
      throw new FieldConversionException("_DBKey can only work with main entity");
    }

    DynamicEntity targetEntity = getTargetEntity(colId, fieldValue);
    if (targetEntity != null) {
      logger.debug("Field " + fieldValue + " found in DB");
      // The row keeps its own new entity and only records the pairing with the cancelled record.
      if (FieldConverterUtils.needReplaceCancelEntity(targetEntity)) {
        // don't mount the entity which is in the cancel status
        cancelEntityMap.put(entity, targetEntity);
      } else {
        // The caller sees this replacement only through getEntity().
        entity = targetEntity;
        entity.put("_$import.noModifyEntity", Boolean.TRUE);
      }
    }
    // The entity is registered even when nothing was found, so RefKey cells can refer to this row
    // by the key value whether or not it came from the DB.
    refEntityMap.put(fieldValue, entity);
  }

  @Override
  protected DynamicEntity findByOtherFields(String colId, String[] fieldIds, String fieldValue)
      throws FieldConversionException {
    try {
      Criterion criterion = new Criterion(targetEntityDef);
      criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUser().getDomainId()));
      criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
      criterion.addRestriction(Restriction.eq("hubDomainId", AuthenticationUtil.getUserWorkingDomainId()));
      // Token 0 is skipped. Unlike the base version, every later token becomes a condition, and
      // its value comes from the same row through excelRow, not from the key cell.
      for (int i = 1; i < fieldIds.length; i++) {
        String targetEntityFieldId = fieldIds[i];
        FieldDefinition targetEntityFieldDef =
            targetEntityDef.getFieldDefinition(targetEntityFieldId);
        if (targetEntityFieldDef == null) {
          throw new FieldConversionException(
              String.format("Field: %1$s is not defined in entity: %2$s", targetEntityFieldId,
                  targetEntityDef.getEntityName()));
        }
        String targetFieldValue = excelRow.getStringValue(targetEntityFieldId);
        // A blank row value becomes an IS NULL condition, so a record matches only if that field
        // is null.
        if (StringUtils.isBlank(targetFieldValue)) { // for null value
          criterion.addRestriction(Restriction.isNull(targetEntityFieldId));
        } else { // for non-null value
          criterion.addRestriction(Restriction.eq(targetEntityFieldId, targetFieldValue));
        }
      }
      return DynamicEntityModel.findUniqueBy(criterion, true);
    } catch (DataException e) {
      throw new FieldConversionException("Error in finding entity", e);
    }
  }

}
