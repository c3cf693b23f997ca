package com.core.cbx.data.def.entity;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.UUIDGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Plain definition bean for one field of an entity; clone gives a copy with a fresh id.
 */
public class FieldDefinition implements Cloneable {
	private String id;
	private int revision;
	private String parentId;
	private String fieldId;
	private String columnName;
	private String reportColumnName;
	private boolean productField;
	private String fieldType;
	private String columnType;
	private String entityLookup;
	private String entityLookupKey;
	private String generator;
	private String referTable;
	private String keyColumn;
	private String lookupColumn;
	private boolean genReferTable;
	private String orderBy;
	private boolean mandatory;
	private int minLength;
	private int maxLength;
	private BigDecimal minValue;
	private BigDecimal maxValue;
	private DateTime minDate;
	private DateTime maxDate;
	private String constantValue;
	private String uniqueKey;
	private String description;
	private String createUser;
	private DateTime createdOn;
	private String updateUser;
	private DateTime updatedOn;
	private String remarks;
	private int lineNo;
	private boolean managed;
	private boolean needTrack;
	private String fieldPath;
	private String dataType;
	private String data1;
	private String data2;
	private String entityName;
	/**
	 * Held as a string here, while EntityDefinition versions are handled as integers.
	 */
	private String entityVersion;
	private String transitiveFields;
	private String formula;
	private int trackingLevel;
	private String entityLookupType;


	public FieldDefinition() {
		// Every new instance gets its own generated id and a creation time of now.
		setId(UUIDGenerator.getUUID());
		setCreatedOn(DateTime.now());
	}

	public String getEntityLookupType() {
		return entityLookupType;
	}

	public void setEntityLookupType(String entityLookupType) {
		this.entityLookupType = entityLookupType;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the revision.
	 *
	 * @return the revision
	 */
	public int getRevision() {
		return revision;
	}

	/**
	 * Sets the revision.
	 *
	 * @param revision the revision to set
	 */
	public void setRevision(int revision) {
		this.revision = revision;
	}

	/**
	 * Gets the parent id.
	 *
	 * @return the parent id
	 */
	public String getParentId() {
		return parentId;
	}

	/**
	 * Sets the parent id.
	 *
	 * @param parentId the parentId to set
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Gets the field id.
	 *
	 * @return the fieldId
	 */
	public String getFieldId() {
		return fieldId;
	}

	/**
	 * Sets the field id.
	 *
	 * @param fieldId the fieldId to set
	 */
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	/**
	 * Gets the column name.
	 *
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * Sets the column name.
	 *
	 * @param columnName the columnName to set
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * Checks if is product field.
	 *
	 * @return the productField
	 */
	public boolean isProductField() {
		return productField;
	}

	/**
	 * Sets the product field.
	 *
	 * @param productField the productField to set
	 */
	public void setProductField(boolean productField) {
		this.productField = productField;
	}

	/**
	 * Gets the field type.
	 *
	 * @return the fieldType
	 */
	public String getFieldType() {
		return fieldType;
	}

	/**
	 * Sets the field type.
	 *
	 * @param fieldType the fieldType to set
	 */
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	/**
	 * Gets the entity lookup.
	 *
	 * @return the entityLookup
	 */
	public String getEntityLookup() {
		return entityLookup;
	}

	/**
	 * Sets the entity lookup.
	 *
	 * @param entityLookup the entityLookup to set
	 */
	public void setEntityLookup(String entityLookup) {
		this.entityLookup = entityLookup;
	}

	/**
	 * Gets the entity lookup key.
	 *
	 * @return the entityLookupKey
	 */
	public String getEntityLookupKey() {
		return entityLookupKey;
	}

	/**
	 * Sets the entity lookup key.
	 *
	 * @param entityLookupKey the entityLookupKey to set
	 */
	public void setEntityLookupKey(String entityLookupKey) {
		this.entityLookupKey = entityLookupKey;
	}

	/**
	 * Gets the generator.
	 *
	 * @return the generator
	 */
	public String getGenerator() {
		return generator;
	}

	/**
	 * Sets the generator.
	 *
	 * @param generator the generator to set
	 */
	public void setGenerator(String generator) {
		this.generator = generator;
	}

	/**
	 * Gets the refer table.
	 *
	 * @return the referTable
	 */
	public String getReferTable() {
		return referTable;
	}

	/**
	 * Sets the refer table.
	 *
	 * @param referTable the referTable to set
	 */
	public void setReferTable(String referTable) {
		this.referTable = referTable;
	}

	/**
	 * Gets the key column.
	 *
	 * @return the keyColumn
	 */
	public String getKeyColumn() {
		return keyColumn;
	}

	/**
	 * Sets the key column.
	 *
	 * @param keyColumn the keyColumn to set
	 */
	public void setKeyColumn(String keyColumn) {
		this.keyColumn = keyColumn;
	}

	/**
	 * Gets the lookup column.
	 *
	 * @return the lookupColumn
	 */
	public String getLookupColumn() {
		return lookupColumn;
	}

	/**
	 * Sets the lookup column.
	 *
	 * @param lookupColumn the lookupColumn to set
	 */
	public void setLookupColumn(String lookupColumn) {
		this.lookupColumn = lookupColumn;
	}

	/**
	 * Gets the mandatory.
	 *
	 * @return the mandatory
	 */
	public boolean getMandatory() {
		return mandatory;
	}

	/**
	 * Sets the mandatory.
	 *
	 * @param mandatory the mandatory to set
	 */
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * Gets the min length.
	 *
	 * @return the minLength
	 */
	public int getMinLength() {
		return minLength;
	}

	/**
	 * Sets the min length.
	 *
	 * @param minLength the minLength to set
	 */
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	/**
	 * Gets the max length.
	 *
	 * @return the maxLength
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Sets the max length.
	 *
	 * @param maxLength the maxLength to set
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * Gets the min value.
	 *
	 * @return the minValue
	 */
	public BigDecimal getMinValue() {
		return minValue;
	}

	/**
	 * Sets the min value.
	 *
	 * @param minValue the minValue to set
	 */
	public void setMinValue(BigDecimal minValue) {
		this.minValue = minValue;
	}

	/**
	 * Gets the max value.
	 *
	 * @return the maxValue
	 */
	public BigDecimal getMaxValue() {
		return maxValue;
	}

	/**
	 * Sets the max value.
	 *
	 * @param maxValue the maxValue to set
	 */
	public void setMaxValue(BigDecimal maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Gets the min date.
	 *
	 * @return the minDate
	 */
	public DateTime getMinDate() {
		return minDate;
	}

	/**
	 * Sets the min date.
	 *
	 * @param minDate the minDate to set
	 */
	public void setMinDate(DateTime minDate) {
		this.minDate = minDate;
	}

	/**
	 * Gets the max date.
	 *
	 * @return the maxDate
	 */
	public DateTime getMaxDate() {
		return maxDate;
	}

	/**
	 * Sets the max date.
	 *
	 * @param maxDate the maxDate to set
	 */
	public void setMaxDate(DateTime maxDate) {
		this.maxDate = maxDate;
	}

	/**
	 * Gets the constant value.
	 *
	 * @return the constantValue
	 */
	public String getConstantValue() {
		return constantValue;
	}

	/**
	 * Sets the constant value.
	 *
	 * @param constantValue the constantValue to set
	 */
	public void setConstantValue(String constantValue) {
		this.constantValue = constantValue;
	}

	/**
	 * Gets the unique key.
	 *
	 * @return the uniqueKey
	 */
	public String getUniqueKey() {
		return uniqueKey;
	}

	/**
	 * Sets the unique key.
	 *
	 * @param uniqueKey the uniqueKey to set
	 */
	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	/**
	 * Gets the creates the user.
	 *
	 * @return the createUser
	 */
	public String getCreateUser() {
		return createUser;
	}

	/**
	 * Sets the creates the user.
	 *
	 * @param createUser the createUser to set
	 */
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	/**
	 * Gets the created on.
	 *
	 * @return the createdOn
	 */
	public DateTime getCreatedOn() {
		return createdOn;
	}

	/**
	 * Sets the created on.
	 *
	 * @param createdOn the createdOn to set
	 */
	public void setCreatedOn(DateTime createdOn) {
		this.createdOn = createdOn;
	}

	/**
	 * Gets the update user.
	 *
	 * @return the updateUser
	 */
	public String getUpdateUser() {
		return updateUser;
	}

	/**
	 * Sets the update user.
	 *
	 * @param updateUser the updateUser to set
	 */
	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	/**
	 * Gets the updated on.
	 *
	 * @return the updatedOn
	 */
	public DateTime getUpdatedOn() {
		return updatedOn;
	}

	/**
	 * Sets the updated on.
	 *
	 * @param updatedOn the updatedOn to set
	 */
	public void setUpdatedOn(DateTime updatedOn) {
		this.updatedOn = updatedOn;
	}

	/**
	 * Gets the remarks.
	 *
	 * @return the remarks
	 */
	public String getRemarks() {
		return remarks;
	}

	/**
	 * Sets the remarks.
	 *
	 * @param remarks the remarks to set
	 */
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description.
	 *
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Checks if is generate refer table.
	 *
	 * @return true, if is genReferTable
	 */
	public boolean isGenReferTable() {
		return genReferTable;
	}

	/**
	 * Sets the generate refer table.
	 *
	 * @param genReferTable the genReferTable to set
	 */
	public void setGenReferTable(boolean genReferTable) {
		this.genReferTable = genReferTable;
	}

	/**
	 * Gets the column type.
	 *
	 * @return the column type
	 */
	public String getColumnType() {
		return columnType;
	}

	/**
	 * Sets the column type.
	 *
	 * @param columnType the columnType to set
	 */
	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	/**
	 * Gets the order by.
	 *
	 * @return the order by
	 */
	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * Sets the order by.
	 *
	 * @param orderBy the orderBy to set
	 */
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Reflective output lists every field, including audit and constraint values.
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * Gets the line no.
	 *
	 * @return the lineNo
	 */
	public int getLineNo() {
		return lineNo;
	}

	/**
	 * Sets the line no.
	 *
	 * @param lineNo the lineNo to set
	 */
	public void setLineNo(int lineNo) {
		this.lineNo = lineNo;
	}

	/**
	 * Sets the managed.
	 *
	 * @param managed the managed to set
	 */
	public void setManaged(boolean managed) {
		this.managed = managed;
	}

	/**
	 * Gets the managed.
	 *
	 * @return the managed
	 */
	public boolean getManaged() {
		return managed;
	}

	/**
	 * Sets the need track.
	 *
	 * @param needTrack the needTrack to set
	 */
	public void setNeedTrack(boolean needTrack) {
		this.needTrack = needTrack;
	}

	/**
	 * Gets the need track.
	 *
	 * @return the needTrack
	 */
	public boolean getNeedTrack() {
		return needTrack;
	}

	/**
	 * Sets the field path.
	 *
	 * @param fieldPath the fieldPath to set
	 */
	public void setFieldPath(String fieldPath) {
		this.fieldPath = fieldPath;
	}

	/**
	 * Gets the field path.
	 *
	 * @return the fieldPath
	 */
	public String getFieldPath() {
		return fieldPath;
	}

	/**
	 * @return the dataType
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * @param dataType the dataType to set
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return the data1
	 */
	public String getData1() {
		return data1;
	}

	/**
	 * @param data1 the data1 to set
	 */
	public void setData1(String data1) {
		this.data1 = data1;
	}

	/**
	 * @return the data2
	 */
	public String getData2() {
		return data2;
	}

	/**
	 * @param data2 the data2 to set
	 */
	public void setData2(String data2) {
		this.data2 = data2;
	}

	/**
	 * Gets the report column name.
	 *
	 * @return the report column name
	 */
	public String getReportColumnName() {
		return reportColumnName;
	}

	/**
	 * Sets the report column name.
	 *
	 * @param reportColumnName the report column name to set
	 */
	public void setReportColumnName(String reportColumnName) {
		this.reportColumnName = reportColumnName;
	}

	/**
	 * Gets the entity name.
	 *
	 * @return the entity name
	 */
	public String getEntityName() {
		return entityName;
	}

	/**
	 * Sets the entity name.
	 *
	 * @param entityName the entity name to set
	 */
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * Gets the entity version.
	 *
	 * @return the entity version
	 */
	public String getEntityVersion() {
		return entityVersion;
	}

	/**
	 * Sets the entity version.
	 *
	 * @param entityVersion the entity version to set
	 */
	public void setEntityVersion(String entityVersion) {
		this.entityVersion = entityVersion;
	}

	/**
	 * Gets the transitive fields.
	 *
	 * @return the transitive fields
	 */
	public String getTransitiveFields() {
		return transitiveFields;
	}

	/**
	 * Gets the transitive field lists.
	 *
	 * @return the transitive field lists
	 */
	public List<String> getTransitiveFieldLists() {
		List<String> results = new ArrayList<String>();
		// Splits on commas and trims each id, so "a, b" yields "a" and "b"; empty pieces between
		// commas are kept only if the splitter returns them.
		for (String tFieldId : CharacterUtil.splitToArrayList(transitiveFields, ",")) {
			results.add(StringUtils.trim(tFieldId));
		}
		return results;
	}

	/**
	 * Sets the transitive fields.
	 *
	 * @param transitiveFields the transitive fields to set
	 */
	public void setTransitiveFields(String transitiveFields) {
		this.transitiveFields = transitiveFields;
	}

	/**
	 * Gets the formula.
	 *
	 * @return the formula
	 */
	public String getFormula() {
		return formula;
	}

	/**
	 * Sets the formula.
	 *
	 * @param formula the formula to set
	 */
	public void setFormula(String formula) {
		this.formula = formula;
	}

	/**
	 * Gets the tracking level.
	 *
	 * @return the tracking level
	 */
	public int getTrackingLevel() {
		return trackingLevel;
	}

	/**
	 * Sets the tracking level
	 *
	 * @param trackingLevel the tracking level to set
	 */
	public void setTrackingLevel(int trackingLevel) {
		this.trackingLevel = trackingLevel;
	}

	@Override
	public Object clone() {
		FieldDefinition fieldDef = null;
		try {
			// Shallow copy: DateTime and BigDecimal fields are shared with the original.
			fieldDef = (FieldDefinition)super.clone();
			// The copy gets a new id so it can be stored as a distinct row; revision, parentId and
			// createdOn are carried over unchanged.
			fieldDef.setId(UUIDGenerator.getUUID());
			return fieldDef;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; wrapped so callers need not
			// catch it.
			throw new RuntimeException("error occured when clone field definition",e);
		}
	}
}
