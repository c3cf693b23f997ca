/*
 * Links a child row to its parent through the _RefKey cell, using the refEntityMap that key
 * converters fill. On a hit, the row entity is replaced by the child that
 * FieldConverterUtils.findChildEntity returns for that parent. On a miss the entity is flagged as
 * a proxy child and the cell is recorded in notFoundRefKeyFields. Blank keys and main entities are
 * ignored.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.excel.ExcelFieldInfo;
import com.core.cbx.imp.excel.FieldConverterUtils;
import com.core.cbx.imp.exception.FieldConversionException;

import org.apache.commons.lang.StringUtils;

public class RefKeyFieldConverter extends AbstractFieldConverter {

	@Override
	public void process() throws FieldConversionException {

		String refKey = CellValueUtils.getStringCellValue(cell);
		if (StringUtils.isBlank(refKey)) {
			return;
		}

  		boolean isMainEntity = EntityDefManager.isMainEntity(entity.getEntityName());
		if (isMainEntity) {
			// skip the _RefKey for a main entity
			logger.info(String.format("Skip to process the _RefKey for main entity %1$s", entity.getEntityName()));
			return;
		}

		DynamicEntity parentEntity = refEntityMap.get(refKey);
		// No row has registered this key yet, so the cell position, key, entity and row are kept
		// for later resolution.
		if (parentEntity == null) {
			entity.put("_$import.isProxyChildEntity", Boolean.TRUE);
			// get _RefKey field info
			notFoundRefKeyFields.add(new ExcelFieldInfo(cell.getRowIndex(), cell.getColumnIndex(), refKey, entity, "_RefKey", excelRow));
			return;
		}
		entity = FieldConverterUtils.findChildEntity(parentEntity, entity, proxyEntityFields, refEntityMap, excelRow);
	}
}
