package com.core.cbx.logging;

/**
 * Log factory of the business log: the common log factory handing out business loggers.
 */
public class LogFactory extends com.core.cbx.common.logging.LogFactory {
    private static final LogFactory INSTANCE = new LogFactory();

    protected LogFactory() {
    }

    public static LogFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Each call makes a new business logger; this static method hides the common factory's
     * getLogger.
     */
    public static CNTLogger getLogger(Class<?> clazz) {
        return new CNTLogger(clazz);
    }
}
