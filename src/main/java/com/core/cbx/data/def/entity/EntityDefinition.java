/*
 * A mutable bean, filled through plain setters, that holds the descriptive settings of one entity
 * version together with its field list; getFieldDefinition searches that list by id.
 */
package com.core.cbx.data.def.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One version of an entity definition with its fields, as stored in the definition tables.
 */
public class EntityDefinition {
	private String entityName;
	private Integer entityVersion;
	private String module;
	private String type;
	private String productTableName;
	private String customTableName;
	/**
	 * Defaults to false until a setter says otherwise; the boxed entityVersion defaults to null.
	 */
	private boolean systemEntity;
	private String versionTracking;
	private String revisionTracking;
	/**
	 * Starts as an empty list, so a fresh definition finds no field and returns null rather than
	 * having nothing to search.
	 */
	private List<FieldDefinition> fieldDefinitions = new ArrayList<FieldDefinition>();

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public Integer getEntityVersion() {
		return entityVersion;
	}

	public void setEntityVersion(Integer entityVersion) {
		this.entityVersion = entityVersion;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * "main" marks the main entity of a module.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProductTableName() {
		return productTableName;
	}

	public void setProductTableName(String productTableName) {
		this.productTableName = productTableName;
	}

	public String getCustomTableName() {
		return customTableName;
	}

	public void setCustomTableName(String customTableName) {
		this.customTableName = customTableName;
	}

	public boolean isSystemEntity() {
		return systemEntity;
	}

	public void setSystemEntity(boolean systemEntity) {
		this.systemEntity = systemEntity;
	}

	public String getVersionTracking() {
		return versionTracking;
	}

	public void setVersionTracking(String versionTracking) {
		this.versionTracking = versionTracking;
	}

	public String getRevisionTracking() {
		return revisionTracking;
	}

	public void setRevisionTracking(String revisionTracking) {
		this.revisionTracking = revisionTracking;
	}

	/**
	 * Returns the live list, so adding to it changes what getFieldDefinition finds.
	 */
	public List<FieldDefinition> getFieldDefinitions() {
		return fieldDefinitions;
	}

	/**
	 * Keeps the given list object itself, so later changes the caller makes to it show through
	 * this definition.
	 */
	public void setFieldDefinitions(List<FieldDefinition> fieldDefinitions) {
		this.fieldDefinitions = fieldDefinitions;
	}

	/**
	 * Returns the field with the given id, or null.
	 */
	public FieldDefinition getFieldDefinition(String fieldId) {
		// Scans the list in order and returns the first field whose id equals the argument. With a
		// duplicate id, the later field is never returned, and an empty list or no match gives
		// null.
		for (FieldDefinition fieldDef : fieldDefinitions) {
			if (fieldDef.getFieldId().equals(fieldId)) {
				return fieldDef;
			}
		}
		return null;
	}
}
