/*
 * Logs heap use, thread count and system load once per interval until the thread is interrupted;
 * as a daemon it does not keep the JVM running.
 */
package com.core.cbx.monitor;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * Logs the JVM's heap, thread count and system load at a fixed interval, as a daemon thread.
 */
public class ExtendJvmTop extends Thread {
    private static final CNTLogger LOGGER = LogFactory.getLogger(ExtendJvmTop.class);
    private static final long MB = 1024L * 1024L;
    private final long intervalMillis;

    public ExtendJvmTop(double intervalSeconds) {
        super("jvm-top");
        // The fraction below a millisecond is dropped, so 2.5 seconds gives 2500 and 0.0004 gives
        // 0, which makes the loop log without pausing.
        this.intervalMillis = (long) (intervalSeconds * 1000);
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
                // Division by MB rounds down, and an undefined maximum of -1 shows as 0; the load
                // average is negative where the platform has none.
                LOGGER.info("JVM heap " + heap.getUsed() / MB + "/" + heap.getMax() / MB + " MB, threads "
                        + ManagementFactory.getThreadMXBean().getThreadCount() + ", system load "
                        + ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
                Thread.sleep(intervalMillis);
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the thread ends with its interrupted state kept.
            Thread.currentThread().interrupt();
        }
    }
}
