package com.core.cbx.data.convert;

import com.core.cbx.common.convert.Converter;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Value of an entity or codelist field: a record, or the stored key (id or code) of one.
 */
public class EntityConverter implements Converter<Object> {

	@Override
	public Object doConvert(Object value) {
		// A String key is returned as it is, not looked up; anything else but null or a record is
		// rejected.
		if (value == null || value instanceof DynamicEntity || value instanceof String) {
			return value;
		}
		throw new IllegalArgumentException("Not a record or a key: " + value.getClass().getName());
	}
}
