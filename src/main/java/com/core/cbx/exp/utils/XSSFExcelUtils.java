/*
 * Static helpers for editing an Apache POI XSSF workbook: they fetch or create rows and cells,
 * read and write cell text, find and shift Excel tables, set a table style, and build solid-fill
 * cell styles for labels and headers. getRow and getCell create whatever is missing. Every method
 * that reaches a cell goes through them, so even reads such as getCellValue and getCellStyle can
 * add rows and cells to the sheet. Each style helper creates a new workbook style, and most also
 * create a new font, on every call.
 */
package com.core.cbx.exp.utils;

import com.core.cbx.imp.excel.CellValueUtils;

import java.awt.Color;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableStyleInfo;

public class XSSFExcelUtils {

	/**
	 * Parallel to additionalColumnFieldsName: the UI label at index i goes with the field name at
	 * the same index. The last three field names equal ImportConstants.FIELD_REF_ROW,
	 * FIELD_REF_KEY and FIELD_KEY.
	 */
	public final static String[] additionalColumnUis = { "Mode", "Reference Row", "$PARENTENTITYNAME$ Ref.Key",
			"$ENTITYNAME$ Ref.Key" };
	public final static String[] additionalColumnFieldsName = { "mode", "_RefRow", "_RefKey", "_Key" };
	/**
	 * Not final, so any caller can change this value for every other user of the class.
	 */
	public static int dynamicColumnPs = 2;

	/**
	 * Returns null only for a null sheet. Otherwise a missing row or cell is created first, so
	 * reading a style can add a blank cell.
	 */
	public static XSSFCellStyle getCellStyle(XSSFSheet sh, int entityRow, int columnIndex) {
		if (sh == null)
			return null;
		return getCell(getRow(sh, entityRow), columnIndex).getCellStyle();
	}

	/**
	 * Unlike getXSSFTable, an out-of-range tableIndex throws from List.get instead of returning
	 * null.
	 */
	public static CTTableStyleInfo getCellStyle(XSSFSheet sheet, int tableIndex) {
		return sheet.getTables().get(tableIndex).getCTTable().getTableStyleInfo();
	}

	/**
	 * Fetch-or-create, so callers never get a null row back.
	 */
	public static XSSFRow getRow(XSSFSheet sh, int theRow) {
		XSSFRow excelRow = sh.getRow(theRow);
		if (excelRow == null) {
			excelRow = sh.createRow(theRow);
		}
		return excelRow;
	}

	/**
	 * StringUtils.isBlank covers null, empty and whitespace-only text, so "  " leaves a blank cell
	 * rather than two spaces. A null style keeps the cell's current style.
	 */
	public static void setCellValue(XSSFCell excelCell, String cellValue, XSSFCellStyle cellStyle) {
		if (StringUtils.isBlank(cellValue)) {
			excelCell.setCellType(Cell.CELL_TYPE_BLANK);
		} else {
			excelCell.setCellValue(cellValue);
		}
		if (cellStyle != null) {
			excelCell.setCellStyle(cellStyle);
		}
	}

	public static XSSFCell getCell(XSSFSheet sh, int theRow, int theCol) {
		XSSFRow excelRow = getRow(sh, theRow);
		return getCell(excelRow, theCol);
	}

	/**
	 * Only builds the style; unlike setColor, it does not attach it to any cell.
	 */
	public static XSSFCellStyle createColor(XSSFWorkbook wb, int r, int g, int b) {
		XSSFCellStyle style = wb.createCellStyle();
		style.setFillForegroundColor(new XSSFColor(new Color(r, g, b)));
		style.setFillPattern(CellStyle.SOLID_FOREGROUND);
		return style;

	}

	public static XSSFCell getCell(XSSFRow excelRow, int theCol) {
		XSSFCell excelCell = excelRow.getCell(theCol);
		if (excelCell == null) {
			excelCell = excelRow.createCell(theCol);
		}
		return excelCell;
	}

	/**
	 * Returns null when the index is past the end. For example, with two tables, index 2 gives
	 * null.
	 */
	public static XSSFTable getXSSFTable(XSSFSheet sh, int tableIndex) {
		List<XSSFTable> tables = sh.getTables();
		if (tables != null && tables.size() > tableIndex) {
			return tables.get(tableIndex);
		}
		return null;
	}

	/**
	 * Conversion to text is left to CellValueUtils. The cell is created first if it is missing, so
	 * that call never receives null.
	 */
	public static String getCellValue(XSSFSheet xssfSheet, int theRow, int theCol) {
		return CellValueUtils.getStringCellValue(getCell(xssfSheet, theRow, theCol));
	}

	/**
	 * Only the table's ref area shifts; cell contents stay where they are. For example, A1:D5
	 * becomes A2:D6. The caller must move the rows themselves.
	 */
	public static void moveTableDown(XSSFTable table) {
		CellReference start = table.getStartCellReference();
		CellReference end = table.getEndCellReference();
		CTTable cttable = table.getCTTable();
		AreaReference newRef = new AreaReference(new CellReference(start.getRow() + 1, start.getCol()),
				new CellReference(end.getRow() + 1, end.getCol()));
		cttable.setRef(newRef.formatAsString());
	}

	/**
	 * Zero-based {startRow, startCol, endRow, endCol}. For example, B3:E10 gives {2, 1, 9, 4}.
	 * Columns are widened from short.
	 */
	public static Integer[] getTableRange(XSSFTable table) {
		CellReference start = table.getStartCellReference();
		CellReference end = table.getEndCellReference();
		return new Integer[] { start.getRow(), (int) start.getCol(), end.getRow(), (int) end.getCol() };
	}

	/**
	 * Replaces the cell's whole style. The change* helpers below start from this style and keep
	 * changing it, and those changes show on the cell because the same object is attached.
	 */
	public static XSSFCellStyle setColor(XSSFWorkbook wb, XSSFCell cell, int r, int g, int b) {
		XSSFCellStyle style = wb.createCellStyle();
		style.setFillForegroundColor(new XSSFColor(new Color(r, g, b)));
		style.setFillPattern(CellStyle.SOLID_FOREGROUND);
		cell.setCellStyle(style);
		return style;
	}

	/**
	 * Reuses the existing style info or adds one. The name and flags are then overwritten on every
	 * call, so only row stripes are shown.
	 */
	public static CTTableStyleInfo getCreateTableStyleInfo(CTTable cctable) {
		CTTableStyleInfo tts = cctable.getTableStyleInfo();
		if (tts == null)
			tts = cctable.addNewTableStyleInfo();
		tts.setName("TableStyleMedium2");
		tts.setShowFirstColumn(false);
		tts.setShowLastColumn(false);
		tts.setShowRowStripes(true);
		tts.setShowColumnStripes(false);
		return tts;
	}

	/**
	 * White, 10 pt bold, right-aligned text on the fill from setColor.
	 */
	public static XSSFCellStyle changeCellStyle4EntityNameLabel(XSSFWorkbook wb, XSSFCell cell) {
		XSSFCellStyle style = setColor(wb, cell, 148, 138, 84);
		Font specialFont = wb.createFont();
		specialFont.setFontHeightInPoints((short) 10);
		specialFont.setColor(IndexedColors.WHITE.getIndex());
		specialFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		style.setAlignment(CellStyle.ALIGN_RIGHT);
		style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
		style.setFont(specialFont);
		return style;
	}
	
	/**
	 * Bold text in the default font color, left-aligned.
	 */
	public static XSSFCellStyle changeCellStyle4EntityName(XSSFWorkbook wb, XSSFCell cell) {
		XSSFCellStyle style = setColor(wb, cell, 196, 189, 151);
		
		Font boldFont = wb.createFont();
		boldFont.setFontHeightInPoints((short) 10);
		boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		style.setAlignment(CellStyle.ALIGN_LEFT);
		style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
		style.setFont(boldFont);
		return style;
	}

	/**
	 * Same settings as changeCellStyle4FieldsIDLabel.
	 */
	public static XSSFCellStyle changeCellStyle4UIsLabelNameLabel(XSSFWorkbook wb, XSSFCell cell) {
		XSSFCellStyle style = setColor(wb, cell, 31, 73, 125);
		
		Font boldFont = wb.createFont();
		boldFont.setFontHeightInPoints((short) 10);
		boldFont.setColor(IndexedColors.WHITE.getIndex());
		boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		style.setAlignment(CellStyle.ALIGN_RIGHT);
		style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
		style.setFont(boldFont);
		return style;
	}
	
	/**
	 * Like the label styles, but left-aligned and with a thin bottom border.
	 */
	public static XSSFCellStyle changeCellStyle4UIsLabelName(XSSFWorkbook wb, XSSFCell cell) {
		XSSFCellStyle style = setColor(wb, cell, 79, 129, 189);
		
		Font boldFont = wb.createFont();
		boldFont.setFontHeightInPoints((short) 10);
		boldFont.setColor(IndexedColors.WHITE.getIndex());
		boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
	    style.setBorderBottom(CellStyle.BORDER_THIN);
	    style.setBottomBorderColor(IndexedColors.ROSE.getIndex());
		
		style.setAlignment(CellStyle.ALIGN_LEFT);
		style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
		style.setFont(boldFont);
		return style;
	}
	
	public static XSSFCellStyle changeCellStyle4FieldsIDLabel(XSSFWorkbook wb, XSSFCell cell) {
		XSSFCellStyle style = setColor(wb, cell, 31, 73, 125);
		
		Font boldFont = wb.createFont();
		boldFont.setFontHeightInPoints((short) 10);
		boldFont.setColor(IndexedColors.WHITE.getIndex());
		boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		style.setAlignment(CellStyle.ALIGN_RIGHT);
		style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
		style.setFont(boldFont);
		return style;
	}
	
	/**
	 * Centered bold header text on a light fill.
	 */
	public static XSSFCellStyle changeCellStyle4TableHeaderStyle(XSSFWorkbook wb, XSSFCell cell) {
		XSSFCellStyle style = setColor(wb, cell, 184, 204, 228);
		
		Font boldFont = wb.createFont();
		boldFont.setFontHeightInPoints((short) 10);
		boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
		style.setFont(boldFont);
		return style;
	}

}
