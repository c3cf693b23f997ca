/*
 * Handles the key column of an imported row. For plain add rows and child rows it only registers
 * the row entity under its key in the shared refEntityMap, which RefKeyFieldConverter later reads
 * to find parents. For main entities it first looks up the stored record. Update and delete rows
 * then act on that record, and add-with-lookup rows either replace it or reuse it.
 * findByOtherFields builds the lookup query from the other key fields of the same row.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.imp.ImportConstants;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.excel.FieldConverterUtils;
import com.core.cbx.imp.exception.FieldConversionException;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

public class KeyFieldConverter extends AbstractEntityFieldConverter {

	private final String colId;

	private final boolean isMainEntity;

	public KeyFieldConverter(EntityDefinition entityDef, String colId) {
		super(entityDef);
		// Computed once per converter from the target entity definition and reused for every row
		// it processes.
		this.isMainEntity = EntityDefManager.isMainEntity(targetEntityDef.getEntityName());
		// Drops the first character of the column id, so "Xcode" becomes "code"; an empty id makes
		// substring throw.
		this.colId = colId.substring(1);
		// Turns off the inherited not-found error logging; a null lookup result is handled by
		// handleForMainEntity itself.
		this.logEntityNotFoundError = false;
	}

	@Override
	public void process() throws FieldConversionException {

		if (getRowAction() == ImportConstants.ROW_ACTION_ADD_WITH_LOOKUP && !isMainEntity) {
			throw new FieldConversionException("Child entity cannot have mode = AL");
		}

		String fieldValue = CellValueUtils.getStringCellValue(cell);
		// Plain add rows never query the database; they only register the new row entity under its
		// key.
		if (getRowAction() == ImportConstants.ROW_ACTION_ADD) {
			addToRefEntityMap(fieldValue);
			return;
		}

		if (isMainEntity) {
			handleForMainEntity(fieldValue);
		} else {
			// for child entity
			addToRefEntityMap(fieldValue);
		}
	}

	/**
	 * Looks up the stored record for the key. Add-with-lookup keeps the new entity when nothing is
	 * found. Update and delete require a match and fail otherwise.
	 */
	private void handleForMainEntity(String fieldValue) throws FieldConversionException {
		DynamicEntity targetEntity = getTargetEntity(colId, fieldValue);

		if (getRowAction() == ImportConstants.ROW_ACTION_ADD_WITH_LOOKUP) {
			replaceCancelEntity(fieldValue, targetEntity);
			addToRefEntityMap(fieldValue);
			return;
		}

		// Update and delete need the entity that the key names.
		if (targetEntity == null) {
			throw new FieldConversionException(String.format("Cannot find the entity in DB. Value=%1$s", fieldValue));
		}

		if (getRowAction() == ImportConstants.ROW_ACTION_DELETE) {
			// On delete the entity looked up by key is marked deleted.
			targetEntity.setDeletedEntity();
		}
		// Swapping the row entity makes the later converters of this row write into the loaded
		// record instead of a new one.
		entity = targetEntity;

		// Registered after the swap, so the key maps to the database record that later child rows
		// must attach to.
		addToRefEntityMap(fieldValue);
	}

	private void replaceCancelEntity(String fieldValue, DynamicEntity targetEntity) {
		if (targetEntity == null) {
			return; // not found
		}
		logger.debug("Field " + fieldValue + " found in DB");
		// When a replacement is needed, the new row entity stays and the found record is kept in
		// cancelEntityMap under it; otherwise the new entity is flagged not to be modified and the
		// found record takes its place.
		if (FieldConverterUtils.needReplaceCancelEntity(targetEntity)) {
			cancelEntityMap.put(entity, targetEntity);
		} else {
			entity.put("_$import.noModifyEntity", Boolean.TRUE);
			entity = targetEntity;
		}
	}

	private void addToRefEntityMap(String key) {
		if (StringUtils.isBlank(key)) {
			return;
		}
		refEntityMap.put(key, entity);
	}

	@Override
	protected DynamicEntity findByOtherFields(String colId, String[] fieldIds, String fieldValue) throws FieldConversionException {
		try {
			Criterion criterion = new Criterion(targetEntityDef);
			criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUser().getDomainId()));
			criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
			criterion.addRestriction(Restriction.eq("hubDomainId", AuthenticationUtil.getUserWorkingDomainId()));

			for (int i = 1; i < fieldIds.length; i++) {
				String targetEntityFieldId = fieldIds[i];
				FieldDefinition targetEntityFieldDef = targetEntityDef.getFieldDefinition(targetEntityFieldId);
				if (targetEntityFieldDef == null) {
					throw new FieldConversionException(String.format("Field: %1$s is not defined in entity: %2$s",
								targetEntityFieldId, targetEntityDef.getEntityName()));
				}
				String targetFieldValue = excelRow.getStringValue(targetEntityFieldId);
				// If targetFieldValue is blank, use isNull
				if (StringUtils.isBlank(targetFieldValue)) {
					criterion.addRestriction(Restriction.isNull(targetEntityFieldId));
				} else {
					criterion.addRestriction(Restriction.eq(targetEntityFieldId, targetFieldValue));
				}
			}

			return DynamicEntityModel.findUniqueBy(criterion, true);

		} catch (DataException e) {
			throw new FieldConversionException("Error in finding the entity", e);
		}
	}
}
