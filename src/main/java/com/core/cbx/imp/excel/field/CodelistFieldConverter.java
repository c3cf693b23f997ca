/*
 * Converts a cell holding a codelist code into the matching codelist item and stores it on the
 * entity's field. process clears the field for a blank cell; otherwise it calls getTargetEntity
 * and throws when no item comes back. The book name comes from the field definition's data1 or,
 * when that is blank, from the bookName attribute of the custom field definition in the working
 * domain.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.def.CustomFieldDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.exception.FieldConversionException;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

public class CodelistFieldConverter extends AbstractFieldConverter {
  private final FieldDefinition fieldDef;

  public CodelistFieldConverter(FieldDefinition fieldDef) {
    this.fieldDef = fieldDef;
  }

  @Override
  public void process() throws FieldConversionException {
    String code = CellValueUtils.getStringCellValue(cell);
    if (StringUtils.isBlank(code)) {
      // set value to null
      entity.putValue(fieldDef.getFieldId(), null);
      return;
    }
    DynamicEntity codelist = getTargetEntity();
    if (codelist == null) {
      // The message shows data1, which is blank when the book name had to come from the custom
      // field definition.
      throw new FieldConversionException(String.format("Cannot find the codelist: %1$s in book: %2$s", code,
          fieldDef.getData1()));
    }
    entity.putValue(fieldDef.getFieldId(), codelist);
  }

  public DynamicEntity getTargetEntity() throws FieldConversionException {
    try {
      // The cell is read again here because getTargetEntity is public and can be called without
      // process.
      String code = CellValueUtils.getStringCellValue(cell);
      if (StringUtils.isBlank(code)) {
        return null;
      }

      // for custom codelist field, find bookname from custom definition
      String bookName = fieldDef.getData1();
      if (StringUtils.isBlank(bookName)) {
        DynamicEntity customDefItem =
            CustomFieldDefManager.getCustomFieldDefItem(
                AuthenticationUtil.getUserWorkingDomainId(),
                fieldDef.getEntityName(),
                fieldDef.getFieldId());
        if (customDefItem != null) {
          bookName =
              CustomFieldDefManager.getCustomFieldDefItemAttr(customDefItem,
                  "bookName");
        }
        if (StringUtils.isBlank(bookName)) {
          debug("Bookname of CustomCodelist is not defined in the custom codelist yet.");
          // A missing book name only logs at debug level and returns null; process then turns that
          // null into an exception.
          return null;
        }
      }
      // The item is looked up as of the current time in the user's working domain.
      return CodelistManager.loadCodelistItem(bookName,
          AuthenticationUtil.getUserWorkingDomainId(), DateTime.now(), code);
    } catch (DataException e) {
      throw new FieldConversionException("Error in getting target entity", e);
    }
  }
}
