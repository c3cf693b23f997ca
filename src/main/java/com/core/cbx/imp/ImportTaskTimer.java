package com.core.cbx.imp;

import com.core.cbx.imp.exception.ConversionException;

/**
 * The time allowed to the import that the current thread runs: once it is over, check stops the
 * conversion (it is checked before each table). With no limit started, an import may run on.
 */
public final class ImportTaskTimer {
    /**
     * One timer per thread, kept after the import ends. On pooled threads, stop must follow each
     * import, or the next import on that thread keeps the old deadline.
     */
    private static final ThreadLocal<ImportTaskTimer> TIMERS = new ThreadLocal<ImportTaskTimer>() {
        @Override
        protected ImportTaskTimer initialValue() {
            return new ImportTaskTimer();
        }
    };
    private long deadline = Long.MAX_VALUE;

    private ImportTaskTimer() {
    }

    public static ImportTaskTimer getInstance() {
        return TIMERS.get();
    }

    /**
     * Allows this thread's import the given time from now.
     */
    public void start(long limitMillis) {
        deadline = System.currentTimeMillis() + limitMillis;
    }

    public void stop() {
        deadline = Long.MAX_VALUE;
    }

    public void check() throws ConversionException {
        // Strictly after: the deadline's own millisecond still passes.
        if (System.currentTimeMillis() > deadline) {
            throw new ConversionException("The import ran out of its time");
        }
    }
}
