/*
 * Fills a multi-select field from a comma-separated cell. Existing selections are first marked
 * deleted. Each listed value is then resolved to a target by a CodelistFieldConverter or
 * EntityFieldConverter that shares this converter's state. A new SelectionField pointing at each
 * target is appended to the same collection. The delegates read the shared cell, so each value is
 * written into it in turn and the original text restored afterwards.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.DependencyResolver;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.exception.FieldConversionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SelectionFieldConverter extends AbstractFieldConverter {
	
	private final FieldDefinition fieldDef;

	private final String colId;
	
	private final DependencyResolver entityDepResolver;
	
	public SelectionFieldConverter(FieldDefinition fieldDef, String colId, DependencyResolver entityDepResolver) {
		this.fieldDef = fieldDef;
		this.colId = colId;
		this.entityDepResolver = entityDepResolver;
	}

	@Override
	public void process() throws FieldConversionException {
		
		Collection<DynamicEntity> selections = entity.getEntityCollection(fieldDef.getFieldId());
		
		// A null or empty collection is replaced by a new list so that new selections can be added
		// to it.
		if (CollectionUtils.isEmpty(selections)) {
			selections = new ArrayList<DynamicEntity>();			
		}
		
		//Set all this collection as zombie first.
		for (DynamicEntity selection: selections) {
			selection.setDeletedEntity();
		}
		
		Object value = CellValueUtils.getCellValue(cell);
		// An empty cell leaves every existing selection marked deleted, which clears the field.
		if(value == null){
			entity.putValue(fieldDef.getFieldId(), selections);
			return;
		}
		
		String dataType = fieldDef.getDataType();
		List<DynamicEntity> targetEntities = new ArrayList<DynamicEntity>();
		// Any other data type leaves targetEntities empty, so only the deletions take effect.
		if(StringUtils.equals("selection-codelist", dataType)){
			targetEntities = getCodelistTypeEntity(CellValueUtils.getStringCellValue(cell));
		} else if(StringUtils.equals("selection-entity", dataType)){
			targetEntities = getEntityTypeEntity(CellValueUtils.getStringCellValue(cell));
		}
		
		logger.debug("Number found entities: " + targetEntities.size());
		//Create a instance of SelectionField
		for(DynamicEntity targetEntity: targetEntities){
			try {
				// Each SelectionField records the parent's id and entity name, the field id and
				// the resolved target.
				DynamicEntity selection = DynamicEntityModel.createDynamicEntity("SelectionField");
				selection.put("parentId", entity.getId());
				selection.put("parentEntity", entity.getEntityName());
				selection.put("fieldId", fieldDef.getFieldId());
				selection.put("ref", targetEntity);
				selections.add(selection);
			} catch (DataException e) {
				throw new FieldConversionException("Error in creating dynamic entity", e);
			}
		}
		
		entity.putValue(fieldDef.getFieldId(), selections);
	}
	
	private List<DynamicEntity> getCodelistTypeEntity(String cellValue) throws FieldConversionException {
		// StringUtils.split treats adjacent commas as one separator, so "A,,B" yields two tokens;
		// whitespace-only tokens are skipped below.
		String[] values = StringUtils.split(cellValue, ',');
		List<DynamicEntity> entities = new ArrayList<DynamicEntity>();

		for(String value: values){
			//Trim it as we will need to find the real code
			String code = StringUtils.trim(value);
			if (StringUtils.isBlank(code)) {
				continue;
			}
			CodelistFieldConverter fieldConverter = new CodelistFieldConverter(fieldDef);
			setFieldConverterParameters(fieldConverter);
			
			// The delegate reads the code from the shared cell, so the cell must hold the trimmed
			// code before getTargetEntity is called.
			cell.setCellValue(code);
			DynamicEntity targetEntity = fieldConverter.getTargetEntity();
			// Codes that resolve to no entity are skipped without error.
			if(targetEntity != null){
				entities.add(targetEntity);
			}
		}
		//Set the cellValue back.
		cell.setCellValue(cellValue);
		return entities;
	}

	private List<DynamicEntity> getEntityTypeEntity(String cellValue) throws FieldConversionException{
		String[] values = StringUtils.split(cellValue, ',');
		List<DynamicEntity> entities = new ArrayList<DynamicEntity>();

		for(String value: values){
			// Values here are not trimmed, so "A, B" looks up "A" and " B".
			if(StringUtils.isBlank(value)){
				continue;
			}
			
			try {
				// The target definition is named by the field's data1 setting and looked up again
				// for each value.
				EntityDefinition targetEntityDef = EntityDefManager.getLatestEntityDefinition(fieldDef.getData1());
				EntityFieldConverter fieldConverter = new EntityFieldConverter(fieldDef, targetEntityDef, colId, entityDepResolver);
				setFieldConverterParameters(fieldConverter);
				cell.setCellValue(value);
				DynamicEntity targetEntity = fieldConverter.getTargetEntity();
				if(targetEntity != null){
					entities.add(targetEntity);
				}
			} catch (DataException e) {
				throw new FieldConversionException("Error in getting type entity", e);
			}
		}
		//Set the cellValue back.
		cell.setCellValue(cellValue);
		return entities;
	}
	
	/**
	 * Gives the delegate this converter's shared maps, lists and workbook position, including the
	 * same cell it reads and the row entity it resolves for.
	 */
	private void setFieldConverterParameters(FieldConverter fieldConverter){
		fieldConverter.setMsgLogger(msgLogger);
		fieldConverter.setRefEntityMap(refEntityMap);
		fieldConverter.setNotFoundRefKeyFields(notFoundRefKeyFields);
		fieldConverter.setWorkbook(workbook);
		fieldConverter.setSheet(sheet);
		fieldConverter.setRow(row);
		fieldConverter.setCell(cell);
		fieldConverter.setEntity(entity);		
		fieldConverter.setRefEntityFields(refEntityFields);
		fieldConverter.setCancelEntityMap(cancelEntityMap);
	}
}
