/*
 * Maps field-type names to shared converter objects, so callers can look up how to turn a raw
 * value into a field's Java type. A lazily created singleton fills one static map in init, and
 * several keys point at the same converter object. getConverter(String) first reduces a type name
 * to a registered key: underscore types go to "entity" or their prefix, and the text, integer and
 * decimal families go to one key each. getConverter(FieldDefinition) sends codelist data types
 * straight to the entity converter and passes everything else to the string lookup. A type that
 * reduces to no registered key yields null.
 */
package com.core.cbx.data.convert;

import com.core.cbx.common.convert.BigDecimalConverter;
import com.core.cbx.common.convert.BooleanConverter;
import com.core.cbx.common.convert.ByteArrayConverter;
import com.core.cbx.common.convert.Converter;
import com.core.cbx.common.convert.LongConverter;
import com.core.cbx.common.convert.StringConverter;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;

import org.apache.commons.collections.FastHashMap;
import org.apache.commons.lang.StringUtils;

public final class ConverterFactory {

	/**
	 * Volatile, so a thread that reads it outside the lock in getInstance sees the factory only
	 * after init has filled the map.
	 */
	private static volatile ConverterFactory instance;

	/*
	 * Converter map.
	 */
	@SuppressWarnings("unchecked")
	private static FastHashMap converterMap = new FastHashMap();

	/**
	 * Makes init idempotent: once set, later calls return without touching the map again.
	 */
	private boolean initiated;

	private ConverterFactory() {

	}

	/**
	 * Initialize converter definition.
	 */
	public void init() {
		if (initiated) {
			return;
		}

		StringConverter stringConverter = new StringConverter();
		DateConverter dateConverter = new DateConverter();
		DateTimeConverter dateTimeConverter = new DateTimeConverter();
		BooleanConverter booleanConverter = new BooleanConverter();
		ByteArrayConverter byteArrayConverter = new ByteArrayConverter();
		LongConverter longConverter = new LongConverter();
		BigDecimalConverter decimalConverter = new BigDecimalConverter();
		EntityConverter entityConverter = new EntityConverter();
		EntityCollectionConverter entityCollectionConverter = new EntityCollectionConverter();

		// Text-like types and "entity-link" all share one StringConverter.
		converterMap.put("string", stringConverter);
		converterMap.put("id", stringConverter);
		converterMap.put("clob", stringConverter);
		converterMap.put("entity-link", stringConverter);

		// "date" truncates its result to the day, while "datetime" and "timestamp" keep the time
		// of day through DateTimeConverter.
		converterMap.put("date", dateConverter);
		converterMap.put("datetime", dateTimeConverter);
		converterMap.put("timestamp", dateTimeConverter);

		converterMap.put("boolean", booleanConverter);
		converterMap.put("blob", byteArrayConverter);
		converterMap.put("integer", longConverter);
		converterMap.put("decimal", decimalConverter);

		// The three entity variants share one EntityConverter, and "collection" and "selection"
		// share one EntityCollectionConverter.
		converterMap.put("entity", entityConverter);
		converterMap.put("entity-copied",
				entityConverter);
		converterMap.put("entity-dynamic",
				entityConverter);
		converterMap.put("collection",
				entityCollectionConverter);
		converterMap.put("selection",
				entityCollectionConverter);
		// Set only after every put, so a throw part-way leaves the flag false.
		this.initiated = true;
	}

	/**
	 * Returns the singleton instance of ConverterFactory.
	 * 
	 * @return
	 */
	public static ConverterFactory getInstance() {
		if (instance == null) {
			synchronized (ConverterFactory.class) {
				// Second check under the lock stops two threads that both saw null from building
				// two factories; init runs before the instance is published to other callers.
				if (instance == null) {
					ConverterFactory factory = new ConverterFactory();
					factory.init();
					instance = factory;
				}
			}
		}

		return instance;
	}

	/**
	 * Returns converter.
	 * 
	 * @param fieldType
	 * @return
	 */
	public Converter getConverter(String fieldType) {
		String lookupType = "";
		// Any name containing an underscore skips the family checks below.
		if (StringUtils.contains(fieldType, "_")) {
			if (EntityDefModel.isEntityType(fieldType)) {
				lookupType = "entity";
			} else {
				// Keeps the text before the first underscore, so "a_b_c" is looked up as "a".
				lookupType = StringUtils.substringBefore(fieldType, "_");
			}
		} else {
			if (EntityDefModel.isTextType(fieldType)) {
				lookupType = "string";

			}else if(EntityDefModel.isIntegerFieldType(fieldType)){
				lookupType = "integer";
				
			}else if(EntityDefModel.isDecimalFieldType(fieldType)){
				lookupType = "decimal";
				
			} else {
				// Other names are used as they stand, e.g. "date" or "boolean"; a name with no
				// entry makes the map return null.
				lookupType = fieldType;
			}
		}

		return (Converter) converterMap.get(lookupType);
	}

	public Converter getConverter(FieldDefinition fieldDef) {
		Converter converter = null;
		String fieldType = fieldDef.getFieldType();
		String dataType = fieldDef.getDataType();
		
		// The codelist data type takes precedence over the field type, so such fields get the
		// entity converter whatever their field type says.
		if(EntityDefModel.isCodelistDataType(dataType)){
			converter = (Converter) converterMap.get("entity");
		}else{
			converter = getConverter(fieldType);
		}
		
		return converter;
	}
	
	public boolean isInitiated() {
		return initiated;
	}

}
