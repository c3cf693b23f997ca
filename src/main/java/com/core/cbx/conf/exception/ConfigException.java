/*
 * A SystemException for start-up configuration failures, carrying an error code, a message and the
 * cause.
 */
package com.core.cbx.conf.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * Failure in setting the system up.
 */
public class ConfigException extends SystemException {
    private static final long serialVersionUID = 1L;

    public ConfigException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
