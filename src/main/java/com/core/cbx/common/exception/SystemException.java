package com.core.cbx.common.exception;

/**
 * Checked exception carrying a message code beside its message.
 */
public class SystemException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String errorCode;

    public SystemException(String errorCode) {
        this(errorCode, null, null);
    }

    public SystemException(String errorCode, String message) {
        this(errorCode, message, null);
    }

    public SystemException(String errorCode, String message, Throwable cause) {
        super(errorCode == null ? message : "[" + errorCode + "] " + message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The message code, as getErrorCode.
     */
    public String getId() {
        return errorCode;
    }
}
