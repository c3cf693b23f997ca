/*
 * Converts a cell into an image field value. It looks for a picture anchored at the cell's sheet,
 * row and column, then falls back to a lookup by the cell's text. A found picture is uploaded as
 * an attachment and wrapped in a new "Image" entity stored on the row entity; when neither lookup
 * finds one, the field is set to null. The inherited workbook, sheet, row, cell, entity and logger
 * must be set before process is called.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.action.workerAction.UploadAttachmentWorkerAction;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.excel.PictureRetriever;
import com.core.cbx.imp.exception.FieldConversionException;
import com.core.cbx.security.AuthenticationUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.PictureData;

public class ImageFieldConverter extends AbstractFieldConverter {

	private final PictureRetriever pictureRetriever;

	private final FieldDefinition fieldDef;

	public ImageFieldConverter(FieldDefinition fieldDef, PictureRetriever pictureRetriever) {
		this.fieldDef = fieldDef;
		this.pictureRetriever = pictureRetriever;
	}

	@Override
	public void process() throws FieldConversionException {

		int sheetIdx = workbook.getSheetIndex(sheet);
		int rowIdx = row.getRowNum();
		int colIdx = cell.getColumnIndex();
		// The retriever is keyed by sheet index, so the index is derived from the workbook rather
		// than taken from the sheet object.
		PictureData pictureData = pictureRetriever.getPicture(sheetIdx, rowIdx, colIdx);
		String pictureTitle = CellValueUtils.getStringCellValue(cell);
		// The title fallback runs only when the cell holds non-blank text, so a blank cell with no
		// anchored picture goes straight to the null branch.
		if (pictureData == null && StringUtils.isNotBlank(pictureTitle)) {
			logger.debug("PictureData is null. (S" + sheetIdx + "R" + rowIdx + "C" + colIdx + ")");
			pictureData = pictureRetriever.getPicture(pictureTitle);
		}
		if (pictureData == null) {
			logger.debug("PictureData is null. (pictureTitle=" + pictureTitle + ", S" + sheetIdx + "R" + rowIdx + "C" + colIdx + ")");
			entity.putValue(fieldDef.getFieldId(), null);
			return;
		}
		// The name is a fixed prefix plus the extension POI suggests for the picture, for example
		// "ExcelImportImg.png" for PNG data.
		String fileName = "ExcelImportImg." + pictureData.suggestFileExtension();

		ByteArrayInputStream bis = new ByteArrayInputStream(pictureData.getData());
		try {
			DynamicEntity imageEntity = createAttachmentEntity(fileName, bis);
			entity.putValue(fieldDef.getFieldId(), imageEntity);
		} catch (Exception e) {
			throw new FieldConversionException("Error in creating Attachement entity.", e);
		} finally {
			IOUtils.closeQuietly(bis);
		}
	}

	/**
	 * Stamps the Image entity with the current user's domain, user name, display name and the
	 * current time, then uploads the stream and stores the resulting attachment under "original";
	 * execute must run before getAttachment is read.
	 */
	private DynamicEntity createAttachmentEntity(String name, InputStream is) throws Exception {
		DynamicEntity imageEntity = DynamicEntityModel.createDynamicEntity("Image");
		imageEntity.put("domainId", AuthenticationUtil.getUserCurrentDomainId());
		imageEntity.put("createUser", AuthenticationUtil.getUser().getUsername());
		imageEntity.put("createUserName", AuthenticationUtil.getUser().getDisplayUsername());
		imageEntity.put("createdOn", DateTime.now());

		UploadAttachmentWorkerAction action = new UploadAttachmentWorkerAction(name, is, true);
		action.execute();
		imageEntity.put("original", action.getAttachment());

		return imageEntity;
	}
}
