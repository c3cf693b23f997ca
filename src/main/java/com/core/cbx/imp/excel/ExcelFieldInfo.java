/*
 * Holds an immutable record of one cell's reference value together with its entity, field id and
 * row wrapper, so the reference can be resolved after all rows are read. Row and cell indexes are
 * 0-based; they become 1-based and a column letter only when an error is reported.
 */
package com.core.cbx.imp.excel;

import com.core.cbx.data.entity.DynamicEntity;

public class ExcelFieldInfo {
	private final int rowIdx;
	private final int cellIdx;
	private final String fieldValue;
	private final DynamicEntity entity;
	private final String fieldId;
	private final ExcelRow excelRow;
	
	public ExcelFieldInfo(int rowIdx, int cellIdx, String fieldValue, DynamicEntity entity,
			String fieldId, ExcelRow excelRow) {
		this.rowIdx = rowIdx;
		this.cellIdx = cellIdx;
		this.fieldValue = fieldValue;
		this.entity = entity;
		this.fieldId = fieldId;
		this.excelRow = excelRow;
	}

	public int getRowIdx() {
		return rowIdx;
	}

	public int getCellIdx() {
		return cellIdx;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public DynamicEntity getEntity() {
		return entity;
	}

	public String getFieldId() {
		return fieldId;
	}

	public ExcelRow getExcelRow() {
		return excelRow;
	}
}
