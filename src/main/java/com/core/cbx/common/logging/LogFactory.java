package com.core.cbx.common.logging;

import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Hands out loggers over java.util.logging. getLogger works before init, because loggers are
 * taken in static fields.
 */
public class LogFactory {
    /**
     * SimpleFormatter arguments: %1$ date and time, %4$ level, %3$ logger name, %5$ message, %6$
     * the throwable.
     */
    private static final String DEFAULT_FORMAT = "%1$tF %1$tT %4$s %3$s - %5$s%6$s%n";
    private static final LogFactory INSTANCE = new LogFactory();
    /**
     * Inheritable: a thread copies the domain when it is started; later changes in either thread
     * are not shared.
     */
    private static final InheritableThreadLocal<String> USER_DOMAIN = new InheritableThreadLocal<String>();

    protected LogFactory() {
    }

    public static LogFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the java.util.logging record format; null takes a one-line format, unless the JVM was
     * started with one.
     */
    public void init(String format) {
        // A given format always wins; with null, a format set on the JVM command line is kept.
        if (format != null || System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", format != null ? format : DEFAULT_FORMAT);
        }
        // Only the root logger's handlers get a new formatter; handlers of other loggers keep
        // theirs.
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.setFormatter(new SimpleFormatter());
        }
    }

    public static CNTLogger getLogger(Class<?> clazz) {
        // A new CNTLogger on each call, none cached, so this works before init.
        return new CNTLogger(clazz);
    }

    /**
     * Tags the log lines of this thread, and of the threads it starts, with the domain.
     */
    public static void registerUserDomainForLogger(String domainId) {
        // Null clears the tag for this thread.
        USER_DOMAIN.set(domainId);
    }

    static String getUserDomainForLogger() {
        return USER_DOMAIN.get();
    }
}
