package com.core.cbx.imp.excel.field;

import com.core.cbx.imp.ImportConstants;
import com.core.cbx.imp.excel.CellValueUtils;

/**
 * Keeps the line of the source sheet that the row came from (the _RefRow column), which the
 * messages of the row name; a blank cell leaves the raw row line to them.
 */
public class RefRowFieldConverter extends AbstractFieldConverter {

	@Override
	public void process() {
		// The long value is tried first, so a numeric line is kept as its integer text.
		Long line = CellValueUtils.getLongCellValue(cell);
		String refRow = line == null ? CellValueUtils.getStringCellValue(cell) : String.valueOf(line);
		// With null the field stays unset, and the row's own line is used instead.
		if (refRow != null) {
			entity.put(ImportConstants.FIELD_REF_ROW, refRow);
		}
	}
}
