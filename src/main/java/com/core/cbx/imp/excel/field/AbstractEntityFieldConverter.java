/*
 * Resolves a worksheet cell value to an entity of targetEntityDef, choosing how to look it up from
 * the shape of the column id. getTargetEntity splits the id on underscores. One token means a
 * database search by id or refNo. A second token of RefKey goes to findFromRefEntityMap, and any
 * other second token means a search by that field. Database searches share the domainId, isLatest
 * and hubDomainId filters and wrap DataException in FieldConversionException, while
 * logEntityNotFoundError decides whether an empty result throws or returns null.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.imp.exception.FieldConversionException;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Convert entity field, relationship field and DB key field <br>
 *
 */
public abstract class AbstractEntityFieldConverter extends AbstractFieldConverter {
  protected EntityDefinition targetEntityDef;
  /**
   * When true, a lookup that finds nothing throws FieldConversionException; when false it returns
   * null instead. Defaults to true.
   */
  protected boolean logEntityNotFoundError = true;

  public AbstractEntityFieldConverter(EntityDefinition targetEntityDef) {
    this.targetEntityDef = targetEntityDef;
  }

  protected DynamicEntity getTargetEntity(String colId, String fieldValue)
      throws FieldConversionException {
    // StringUtils.split drops empty tokens, so the leading underscore adds no empty element:
    // "_OrgUnit" gives [OrgUnit] and goes to findByIdOrRefNo, while "_OrgUnit_unitCode" gives
    // [OrgUnit, unitCode] and goes to findByOtherFields.
    String[] fieldIds = StringUtils.split(colId, "_");
    DynamicEntity targetEntity = null;
    if (fieldIds.length == 1) {
      // _OrgUnit
      targetEntity = findByIdOrRefNo(colId, fieldValue);
    } else {
      // _OrgUnit_unitCode or _OrgUnit_RefKey
      targetEntity = findByOtherFields(colId, fieldIds, fieldValue);
    }
    return targetEntity;
  }

  protected DynamicEntity findByOtherFields(String colId, String[] fieldIds, String fieldValue)
      throws FieldConversionException {
    // Only the second token is used here and any later tokens are ignored; DbKeyFieldConverter
    // overrides this to use all of them.
    String targetEntityFieldId = fieldIds[1];
    DynamicEntity targetEntity;
    if (StringUtils.equals(targetEntityFieldId, "RefKey")) {
      // referenced entity in the worksheet
      targetEntity = findFromRefEntityMap(fieldIds[0], fieldValue);
    } else {
      // find by other fields
      targetEntity = findByTargetEntityField(colId, targetEntityFieldId, fieldValue);
    }
    return targetEntity;
  }

  private DynamicEntity findByTargetEntityField(String colId, String targetEntityFieldId,
      String fieldValue) throws FieldConversionException {
    // An unknown field id fails here, before any query is built.
    FieldDefinition targetEntityFieldDef =
        targetEntityDef.getFieldDefinition(targetEntityFieldId);
    if (targetEntityFieldDef == null) {
      throw new FieldConversionException(
          String.format("Field: %1$s is not defined in entity: %2$s", targetEntityFieldId,
              targetEntityDef.getEntityName()));
    }

    try {
      Criterion criterion = new Criterion(targetEntityDef);
      criterion.addRestriction(Restriction.eq(targetEntityFieldId, fieldValue));
      // The user's domain, the working hub domain and isLatest = true restrict the match to the
      // current version of a record in the user's scope.
      criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUser().getDomainId()));
      criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
      criterion.addRestriction(Restriction.eq("hubDomainId", AuthenticationUtil.getUserWorkingDomainId()));
      DynamicEntity targetEntity = DynamicEntityModel
          .findUniqueBy(criterion, true);
      if (targetEntity == null && logEntityNotFoundError) {
        throw new FieldConversionException(
            String.format("Cannot find the record in DB by field: %1$s with value %2$s",
                msgLogger.getFieldLabel(targetEntityFieldDef.getEntityName(), targetEntityFieldId), fieldValue));
      }
      return targetEntity;
    } catch (DataException e) {
      throw new FieldConversionException(
          String.format("Cannot find the record in DB by field: %1$s with value %2$s",
              msgLogger.getFieldLabel(targetEntityFieldDef.getEntityName(), targetEntityFieldId), fieldValue),
          e);
    }
  }

  /**
   * The base version has no worksheet map to consult, so a RefKey column throws while
   * logEntityNotFoundError is true and yields null otherwise; EntityFieldConverter overrides it to
   * read refEntityMap.
   */
  protected DynamicEntity findFromRefEntityMap(String fieldId, String refKey)
      throws FieldConversionException {
    // the referenced entity is not in the cache
    if (logEntityNotFoundError) {
      throw new FieldConversionException(
          String.format("Cannot find the reference entity in worksheet. fieldValue = %1$s", refKey));
    }
    return null;
  }

  private DynamicEntity findByIdOrRefNo(final String colId, String idOrRefNo)
      throws FieldConversionException {
    try {
      Criterion criterion = new Criterion(targetEntityDef);
      // domain
      criterion.addRestriction(
          Restriction.eq("domainId", AuthenticationUtil.getUser().getDomainId()));
      criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
      criterion.addRestriction(Restriction.eq("hubDomainId", AuthenticationUtil.getUserWorkingDomainId()));
      // id or refNo
      if (targetEntityDef.getFieldDefinition("refNo") == null) {
        // no refNo, just search by id
        msgLogger.log(cell.getRowIndex(), cell.getColumnIndex(),
            "Cannot find the refNo in the entity: " + targetEntityDef.getEntityName());
        criterion.addRestriction(Restriction.eq("id", idOrRefNo));
      } else {
        // With refNo present, a value such as "PO-001" matches a record whose id or whose refNo
        // equals it.
        criterion.addRestriction(Restriction.or(Restriction.eq("id", idOrRefNo),
            Restriction.eq("refNo", idOrRefNo)));
      }

      DynamicEntity targetEntity = DynamicEntityModel.findUniqueBy(criterion, true);
      if (targetEntity == null && logEntityNotFoundError) {
        throw new FieldConversionException(
            String.format("Cannot find the entity in DB. Value=%1$s", idOrRefNo));
      }
      return targetEntity;
    } catch (DataException e) {
      throw new FieldConversionException(
          String.format("Cannot find the entity in DB. Value=%1$s", idOrRefNo), e);
    }
  }
}
