/*
 * Wraps one table row together with its header map, so cell values can be fetched by field id
 * instead of by column index. Plain lookups return the value from getCellValue.
 * getStringValueWithType first converts the value according to the field's type in the entity
 * definition.
 */
package com.core.cbx.imp.excel;

import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.BidiMap;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class ExcelRow {
	private final EntityDefinition entityDef;
	private final Row row;
	private final BidiMap colIdxColIdMap;
	private final List<String> colIds = new ArrayList<String>();
	
	public ExcelRow(EntityDefinition entityDef, Row row, BidiMap colIdxColIdMap) {
		this.entityDef = entityDef;
		this.row = row;
		this.colIdxColIdMap = colIdxColIdMap;
		
		init();
	}
	
	/**
	 * Field ids follow the hash map's iteration order, not column order, and include the action
	 * column's header.
	 */
	private void init() {
		for(Object colId : colIdxColIdMap.values()) {
			colIds.add((String)colId);
		}
	}

	public String getStringValue(String fieldId) {
		return CellValueUtils.getStringValue(getValue(fieldId));
	}
	
	/**
	 * Returns null when the header has no column with this field id, or when the cell is missing
	 * or blank.
	 */
	public Object getValue(String fieldId) {
		Integer colIdx = (Integer) colIdxColIdMap.getKey(fieldId);
		
		if(colIdx == null) {
			return null;
		}
		
		return getValue(colIdx.intValue());
	}
	
	private Object getValue(int colIdx) {
		Cell cell = row.getCell(colIdx);
		
		if(cell == null) {
			return null;
		}
		
		return CellValueUtils.getCellValue(cell);
	}

	/**
	 * For a boolean field whose cell holds 1, this gives "true", whereas getStringValue gives "1".
	 * Failed typed conversions come back as null.
	 */
	public String getStringValueWithType(String fieldId) {
		Integer colIdx = (Integer) colIdxColIdMap.getKey(fieldId);
		
		if(colIdx == null) {
			return null;
		}
		
		Object value =  getValueWithType(colIdx, entityDef.getFieldDefinition(fieldId));
		if(value == null) {
			return null;
		}
		
		return value.toString();
	}
	
	private Object getValueWithType(int colIdx, FieldDefinition fieldDef) {
		Cell cell = row.getCell(colIdx);
		
		if(cell == null) {
			return null;
		}
		
		// With no definition for the field, the raw cell value is used as it is.
		if(fieldDef == null) {
			return CellValueUtils.getCellValue(cell);
		}
		
		String fieldType = fieldDef.getFieldType();
		if(EntityDefModel.isBooleanFieldType(fieldType)) {
			return CellValueUtils.getBooleanCellValue(cell);
		}
		
		if(EntityDefModel.isIntegerFieldType(fieldType)) {
			return CellValueUtils.getLongCellValue(cell);
		}
		
		if(EntityDefModel.isDecimalFieldType(fieldType)) {
			return CellValueUtils.getBigDecimalCellValue(cell);
		}
		
		if(EntityDefModel.isDateFieldType(fieldType)) {
			return CellValueUtils.getDateTimeCellValue(cell);
		}
		
		return CellValueUtils.getStringCellValue(cell);
	}
	
	/**
	 * A copy is returned, so callers can change it without affecting this row.
	 */
	public List<String> getFieldIds() {
		return new ArrayList<String>(colIds);
	}
}
