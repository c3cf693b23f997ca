/*
 * Conversion failures during import are reported under the fixed event id "000003". Each
 * constructor forwards that id, with an optional description and cause, to the matching import
 * exception constructor.
 */
package com.core.cbx.imp.exception;

public class ConversionException extends ImportException{
	
	private static final long serialVersionUID = 1L;
    /**
     * This id is never null, so the parent's null fallback is never used.
     */
    private static final String DEFAULT_EVENT_ID = "000003";

    public ConversionException() {
        super(DEFAULT_EVENT_ID);
    }

    public ConversionException(String description) {
        super(DEFAULT_EVENT_ID, description);
    }
	
	public ConversionException(Throwable e) {
        super(DEFAULT_EVENT_ID, e);
    }
	
	public ConversionException(String description, Throwable e) {
        super(DEFAULT_EVENT_ID, description, e);
    }
}
