/*
 * Base exception for import errors, built on the system exception. Every constructor accepts an
 * event id plus any mix of message arguments, description and cause, and substitutes "000001" when
 * the id is null. The two subclasses above pass their own ids.
 */
package com.core.cbx.imp.exception;

import com.core.cbx.common.exception.SystemException;

import org.apache.commons.lang.StringUtils;

public class ImportException extends SystemException {

	private static final long serialVersionUID = 248954234897025433L;
	private static final String DEFAULT_EVENT_ID = "000001";

	public ImportException(String id) {
		// StringUtils.defaultString replaces only a null id. An empty id is passed on unchanged.
		super(StringUtils.defaultString(id, DEFAULT_EVENT_ID));
	}

	public ImportException(String id, Object[] messageArgs) {
		super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs);
	}

	public ImportException(String id, String description) {
		super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description);
	}

	public ImportException(String id, Object[] messageArgs, String description) {
		super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs,
				description);
	}

	public ImportException(String id, Throwable e) {
		super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), e);
	}

	public ImportException(String id, Object[] messageArgs, Throwable e) {
		super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, e);
	}

	public ImportException(String id, String description, Throwable e) {
		super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description, e);
	}

	public ImportException(String id, Object[] messageArgs, String description,
			Throwable e) {
		super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs,
				description, e);
	}

	/**
	 * Returns "12" for this class and for both subclasses shown, since neither of them overrides
	 * this method.
	 */
	protected String getTypeId() {
		return "12";
	}

}
