package com.core.cbx.logging;

/**
 * Logger of the business log; it writes where the common logger writes.
 */
public class CNTLogger extends com.core.cbx.common.logging.CNTLogger {

    /**
     * Protected: business loggers are made through LogFactory.getLogger.
     */
    protected CNTLogger(Class<?> clazz) {
        super(clazz);
    }
}
