package com.core.cbx.data.convert;

import com.core.cbx.common.convert.Converter;

import java.util.Collection;

/**
 * Value of a collection or selection field: a collection of records.
 */
public class EntityCollectionConverter implements Converter<Collection<?>> {

	@Override
	public Collection<?> doConvert(Object value) {
		// Null passes through; anything that is not a Collection is rejected with its class name.
		if (value == null || value instanceof Collection) {
			return (Collection<?>) value;
		}
		throw new IllegalArgumentException("Not a collection: " + value.getClass().getName());
	}
}
