/*
 * Wraps one java.util.logging Logger named after the class and maps debug to FINE, info to INFO,
 * warn to WARNING, and error and fatal to SEVERE. Each line starts with the thread's domain and
 * the message code.
 */
package com.core.cbx.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger handed out by LogFactory. Messages go to java.util.logging, tagged with the message code
 * and the domain registered for the current thread.
 */
public class CNTLogger {
    private final Logger logger;

    protected CNTLogger(Class<?> clazz) {
        this.logger = Logger.getLogger(clazz.getName());
    }

    public void debug(String msg) {
        log(Level.FINE, null, msg, null);
    }

    public void info(String msg) {
        log(Level.INFO, null, msg, null);
    }

    public void info(String msg, Throwable t) {
        log(Level.INFO, null, msg, t);
    }

    public void warn(String code, String msg) {
        log(Level.WARNING, code, msg, null);
    }

    public void warn(String code, String msg, Throwable t) {
        log(Level.WARNING, code, msg, t);
    }

    public void error(String code, String msg) {
        log(Level.SEVERE, code, msg, null);
    }

    public void error(String code, String msg, Throwable t) {
        log(Level.SEVERE, code, msg, t);
    }

    public void fatal(String code, String msg, Throwable t) {
        // fatal has no level of its own, so it logs at SEVERE with the text marked "FATAL ".
        log(Level.SEVERE, code, "FATAL " + msg, t);
    }

    private void log(Level level, String code, String msg, Throwable t) {
        // Returns before building any text when the level is switched off.
        if (!logger.isLoggable(level)) {
            return;
        }
        String domainId = LogFactory.getUserDomainForLogger();
        StringBuilder sb = new StringBuilder();
        if (domainId != null) {
            sb.append('[').append(domainId).append("] ");
        }
        if (code != null) {
            sb.append('[').append(code).append("] ");
        }
        // With domain "D1" and code "070030", "Failed" is logged as "[D1] [070030] Failed", and
        // each null part is left out.
        logger.log(level, sb.append(msg).toString(), t);
    }
}
