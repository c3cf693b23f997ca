/*
 * Copies a plain cell value onto the row entity's field, converting it by field type: a numeric
 * value in a date field becomes a Java date, boolean and text fields go through CellValueUtils
 * conversions, and an empty cell sets the field to null.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.imp.excel.CellValueUtils;

import org.apache.poi.ss.usermodel.DateUtil;

public class NormalFieldConverter extends AbstractFieldConverter {

	private final FieldDefinition fieldDef;

	public NormalFieldConverter(FieldDefinition fieldDef) {
		this.fieldDef = fieldDef;
	}

	@Override
	public void process() {

		Object value = CellValueUtils.getCellValue(cell);
		if (value == null) {
			entity.putValue(fieldDef.getFieldId(), null);
			return;
		}
		String fieldType = fieldDef.getFieldType();
		// Excel stores dates as serial day numbers, so only a Double needs POI's DateUtil to
		// become a Date.
		if (EntityDefModel.isDateFieldType(fieldType) && value instanceof Double) {
			value = DateUtil.getJavaDate((Double) value);
		}
		if (EntityDefModel.isBooleanFieldType(fieldType)) {
			value = CellValueUtils.getBooleanValue(value);
		}
		if (EntityDefModel.isTextType(fieldType)) {
			value = CellValueUtils.getStringValue(value);
		}
		entity.putValue(fieldDef.getFieldId(), value);
	}
}
