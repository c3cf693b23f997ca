/*
 * Checked exception whose message starts with its code: code "080001" and message "Cannot read"
 * give "[080001] Cannot read", and with a null code the message stands alone. Every constructor
 * ends in the three-argument one.
 */
package com.core.cbx.common.exception;

import org.apache.commons.lang.StringUtils;

/**
 * Checked exception carrying a message code beside its message.
 */
public class SystemException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String errorCode;

    public SystemException(String errorCode) {
        // The cast picks the String overload over the Object[] one, which a bare null would make
        // ambiguous.
        this(errorCode, (String) null, null);
    }

    public SystemException(String errorCode, Throwable cause) {
        this(errorCode, (String) null, cause);
    }

    public SystemException(String errorCode, String message) {
        this(errorCode, message, null);
    }

    public SystemException(String errorCode, String message, Throwable cause) {
        super(errorCode == null ? message : "[" + errorCode + "] " + message, cause);
        // Kept apart from the message text, so callers such as CommandProducer can hand the bare
        // code to the logger.
        this.errorCode = errorCode;
    }

    public SystemException(String errorCode, Object[] messageArgs) {
        this(errorCode, messageArgs, null, null);
    }

    public SystemException(String errorCode, Object[] messageArgs, String message) {
        this(errorCode, messageArgs, message, null);
    }

    public SystemException(String errorCode, Object[] messageArgs, Throwable cause) {
        this(errorCode, messageArgs, null, cause);
    }

    /**
     * The arguments of the message of the code; with no message given they stand as the message.
     */
    public SystemException(String errorCode, Object[] messageArgs, String message, Throwable cause) {
        // Arguments {"A", 3} with no message give "A, 3"; a given message wins and the arguments
        // are dropped.
        this(errorCode, message == null && messageArgs != null ? StringUtils.join(messageArgs, ", ") : message, cause);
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
