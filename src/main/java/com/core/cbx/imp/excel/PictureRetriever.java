package com.core.cbx.imp.excel;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The pictures of a workbook, found by the cell where their top-left corner is anchored (sheet,
 * row and column indexes from 0) or by their name.
 */
public class PictureRetriever {
	private final Map<String, PictureData> picturesByCell = new HashMap<String, PictureData>();
	private final Map<String, PictureData> picturesByTitle = new HashMap<String, PictureData>();

	public PictureRetriever(XSSFWorkbook workbook) {
		// Only .xlsx workbooks are read here.
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			XSSFDrawing drawing = workbook.getSheetAt(i).getDrawingPatriarch();
			// Sheets without drawings have no pictures.
			if (drawing == null) {
				continue;
			}
			for (XSSFShape shape : drawing.getShapes()) {
				if (shape instanceof XSSFPicture) {
					XSSFPicture picture = (XSSFPicture) shape;
					XSSFClientAnchor anchor = picture.getClientAnchor();
					// Only the top-left cell of the anchor is keyed, so a picture over several
					// cells is found at that cell only. The key is like "0:3:2". When two pictures
					// share a cell, the later shape replaces the earlier one.
					picturesByCell.put(getCellKey(i, anchor.getRow1(), anchor.getCol1()), picture.getPictureData());
					// When pictures share a name, the later shape wins.
					picturesByTitle.put(picture.getShapeName(), picture.getPictureData());
				}
			}
		}
	}

	/**
	 * The picture anchored at the cell, or null.
	 */
	public PictureData getPicture(int sheetIdx, int rowIdx, int colIdx) {
		return picturesByCell.get(getCellKey(sheetIdx, rowIdx, colIdx));
	}

	/**
	 * The picture of the name, or null.
	 */
	public PictureData getPicture(String pictureTitle) {
		return picturesByTitle.get(pictureTitle);
	}

	private static String getCellKey(int sheetIdx, int rowIdx, int colIdx) {
		return sheetIdx + ":" + rowIdx + ":" + colIdx;
	}
}
