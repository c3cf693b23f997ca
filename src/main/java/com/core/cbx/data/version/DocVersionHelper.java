package com.core.cbx.data.version;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The background thread for document version work. No version work is handed to it by code in
 * the build yet, so once started it waits.
 */
public final class DocVersionHelper {
    /**
     * One daemon thread with an unbounded queue: tasks wait in line instead of being refused, and
     * the thread does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor VERSION_THREAD = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "doc-version");
                thread.setDaemon(true);
                return thread;
            });

    private DocVersionHelper() {
    }

    public static void startVersionThread() {
        // Starts the single thread once; later calls do nothing while it lives.
        VERSION_THREAD.prestartCoreThread();
    }
}
