/*
 * Reads single values from spreadsheet cells and turns them into strings, booleans, longs,
 * decimals or dates. getCellValue does the reading: it returns a Double, a trimmed String, a
 * Boolean or null. Each typed getter first calls getCellValue and then converts the result.
 * Conversion failures are logged at info level and give null, so callers see a missing value
 * rather than an exception.
 */
package com.core.cbx.imp.excel;

import com.core.cbx.common.convert.BigDecimalConverter;
import com.core.cbx.common.convert.LongConverter;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.convert.DateTimeConverter;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;

public final class CellValueUtils {
	private static final CNTLogger LOGGER = LogFactory.getLogger(CellValueUtils.class);
	
	/**
	 * Booleans are written as "1" and "0", and only "1" (or the number 1.0) reads back as true.
	 */
	private static final String STRING_BOOLEAN_FALSE = "0";
	private static final String STRING_BOOLEAN_TRUE = "1";

	private CellValueUtils() {
		
	}
	
	/**
	 * Gives the cell's A1-style address for messages: column index 2 with row index 4 gives "C5",
	 * because the row is shifted to 1-based.
	 */
	public static String getCellLocation(Cell cell) {
		if(cell == null) {
			return "Cell is null";
		} else {
			return CellReference.convertNumToColString(cell.getColumnIndex()) + (cell.getRowIndex() + 1);
		}
	}
	
	public static String getStringCellValue(Cell cell) {
		return getStringValue(getCellValue(cell));
	}
	
	/**
	 * Booleans become "1"/"0" and Doubles become plain decimal text (1.50 gives "1.5"); any other
	 * object uses its own toString.
	 */
	public static String getStringValue(Object value) {
		if(value == null) {
			return null;
		}
		
		if(value instanceof String ) {
			return (String)value;
		} else if(value instanceof Boolean ) {
			if((Boolean)value) {
				return STRING_BOOLEAN_TRUE;
			} else {
				return STRING_BOOLEAN_FALSE;
			}
		} else if(value instanceof Double) {
			// Plain digits, so a whole-number code reads "12", not "12.0" or "1.2E10".
			return BigDecimal.valueOf((Double)value).stripTrailingZeros().toPlainString();
		}
		
		return value.toString();
	}

	public static Boolean getBooleanCellValue(Cell cell) {
		return getBooleanValue(getCellValue(cell));
	}
	
	/**
	 * A null value counts as false, not unknown. Any non-Boolean, non-Double value is true only if
	 * its text is exactly "1", so the string "true" gives false.
	 */
	public static Boolean getBooleanValue(Object value) {
		if(value == null) {
			return Boolean.FALSE;
		}

		if(value instanceof Boolean ) {
			return (Boolean)value;
		} else if(value instanceof Double) {
			return Double.valueOf(STRING_BOOLEAN_TRUE).equals(value);
		}
		
		return STRING_BOOLEAN_TRUE.equals(value.toString());
	}
	
	/**
	 * Returns null both when the converter fails and when it yields null; the failure is only
	 * logged.
	 */
	public static Long getLongCellValue(Cell cell) {
		Object value = getCellValue(cell);
		
		try {
			LongConverter converter = new LongConverter();
			return converter.doConvert(value);
		} catch(Exception e) {
			LOGGER.info("Cannot convert cell value to Long, value = " + value);
		}
		
		return null;
	}
	
	public static BigDecimal getBigDecimalCellValue(Cell cell) {
		Object value = getCellValue(cell);
		
		try {
			BigDecimalConverter converter = new BigDecimalConverter();
			return converter.doConvert(value);
		} catch(Exception e) {
			LOGGER.info("Cannot convert cell value to BigDecimal, value = " + value);
		}

		return null;
	}
	
	/**
	 * A numeric cell is read as an Excel date serial number and turned into a java.util.Date
	 * before conversion, so 1.0 means the first day of Excel's calendar. String cells go to the
	 * converter as they are.
	 */
	public static DateTime getDateTimeCellValue(Cell cell) {
		Object value = getCellValue(cell);
		
		try {
			if(value instanceof Double) {
				value = DateUtil.getJavaDate((Double) value);
			}
			
			DateTimeConverter converter = new DateTimeConverter();
			return converter.doConvert(value);
		} catch(Exception e) {
			LOGGER.info("Cannot convert cell value to DateTime, value = " + value);
		}

		return null;
	}
	
	/**
	 * Returns Double, trimmed String, Boolean or null; formula cells give the result computed when
	 * the file was saved, and unknown types give null.
	 */
	public static Object getCellValue(Cell cell) {
		Object value = null;
		
		if(cell == null) {
			return value;
		}
		
		switch (cell.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC:
				value = cell.getNumericCellValue();
				break;
			case Cell.CELL_TYPE_STRING:
				value = StringUtils.trim(cell.getStringCellValue());
				break;
			case Cell.CELL_TYPE_FORMULA:
				int resultType = cell.getCachedFormulaResultType();
				// Only numeric, string and boolean cached results are kept; any other cached
				// result type, such as an error, gives null.
				value = resultType == Cell.CELL_TYPE_NUMERIC ? (Object) cell.getNumericCellValue()
						: resultType == Cell.CELL_TYPE_STRING ? StringUtils.trim(cell.getStringCellValue())
						: resultType == Cell.CELL_TYPE_BOOLEAN ? (Object) cell.getBooleanCellValue() : null;
				break;
			case Cell.CELL_TYPE_BLANK:
				value = null;
				break;
			case Cell.CELL_TYPE_BOOLEAN:
				value = cell.getBooleanCellValue();
				break;
			default:
				LOGGER.debug("Value is [NOT SUPPORT]");
				value = null;
				break;
		}
		
		return value;
	}	
}
