/*
 * Converts a cell holding a hierarchy node's full lineage into the matching HclNode entity on the
 * field. When hclName is set, the Hcl with that name in the working domain is looked up first and
 * its id narrows the node search. A blank cell clears the field, and a node that cannot be found
 * throws.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.exception.FieldConversionException;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

public class HclNodeFieldConverter extends AbstractFieldConverter {
  private final FieldDefinition fieldDef;
  private final String hclName;

  public HclNodeFieldConverter(FieldDefinition fieldDef, String hclName) {
    this.fieldDef = fieldDef;
    this.hclName = hclName;
  }

  @Override
  public void process() throws FieldConversionException {
    String fullLineage = CellValueUtils.getStringCellValue(cell);
    if (StringUtils.isBlank(fullLineage)) {
      // clear the value
      entity.putValue(fieldDef.getFieldId(), null);
      return;
    }

    DynamicEntity hclNode = null;
    try {
      String hclId = null;
      if (StringUtils.isNotBlank(hclName)) {
        Criterion criterion = new Criterion("Hcl");
        criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUserWorkingDomainId()));
        criterion.addRestriction(Restriction.eq("name", hclName));
        // If no Hcl has that name, hclId stays null and the node search runs across every Hcl in
        // the domain.
        DynamicEntity hcl = DynamicEntityModel.findUniqueBy(criterion, false);
        if (hcl != null) {
          hclId = hcl.getId();
        }
      }

      Criterion criterion = new Criterion("HclNode");
      criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUserWorkingDomainId()));
      criterion.addRestriction(Restriction.eq("fullLineage", fullLineage));
      if (hclId != null) {
        // and() around a single condition adds just the hclId match.
        criterion.addRestriction(Restriction.and(
            Restriction.eq("hclId", hclId))
            );
      }
      hclNode = DynamicEntityModel.findUniqueBy(criterion, false);
    } catch (DataException e) {
      throw new FieldConversionException("Error in finding HCL Node entity", e);
    }
    if (hclNode == null) {
      // The message carries both the lineage and hclName so the failing pair can be identified.
      throw new FieldConversionException(String.format("Cannot found the hclNode. Lineage=%1$s, Hcl=%2$s",
          fullLineage, hclName));
    }
    entity.putValue(fieldDef.getFieldId(), hclNode);
  }

}
