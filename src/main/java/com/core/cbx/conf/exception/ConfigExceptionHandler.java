/*
 * Turns a DataException raised during start-up into a ConfigException that keeps the same error
 * code, and logs it first. One shared instance serves every caller.
 */
package com.core.cbx.conf.exception;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;

/**
 * Turns the data failures met while setting up into configuration failures.
 */
public final class ConfigExceptionHandler {
    private static final CNTLogger LOGGER = LogFactory.getLogger(ConfigExceptionHandler.class);
    private static final ConfigExceptionHandler INSTANCE = new ConfigExceptionHandler();

    private ConfigExceptionHandler() {
    }

    public static ConfigExceptionHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the new exception instead of throwing it, so the failure only propagates if the
     * caller throws the result.
     */
    public ConfigException handle(DataException e) {
        LOGGER.error(e.getErrorCode(), "Start-up failed", e);
        return new ConfigException(e.getErrorCode(), "Start-up failed", e);
    }
}
