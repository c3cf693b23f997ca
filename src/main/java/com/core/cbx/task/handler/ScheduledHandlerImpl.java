package com.core.cbx.task.handler;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.Map;

/**
 * Base of the jobs that JobLauncher runs: init with the Scheduler record and the context
 * (lastStartOn, currentStartOn, args), then process, then destory; handlerError after a failure.
 */
public abstract class ScheduledHandlerImpl {
    /**
     * Named after the concrete subclass, so each job logs under its own class.
     */
    protected final CNTLogger logger = LogFactory.getLogger(getClass());
    protected DynamicEntity scheduler;
    protected Map<String, Object> context;

    /**
     * scheduler and context stay null until this runs, so it must come before process.
     */
    public void init(DynamicEntity scheduler, Map<String, Object> context) {
        this.scheduler = scheduler;
        this.context = context;
    }

    /**
     * The "finished" line is written only when processJob returns normally; an exception thrown by
     * processJob skips it.
     */
    public void process() {
        logger.info("Job " + getClass().getSimpleName() + " started");
        processJob();
        logger.info("Job " + getClass().getSimpleName() + " finished");
    }

    protected abstract void processJob();

    public void destory() {
        logger.debug("Job " + getClass().getSimpleName() + " ended");
    }

    public void handlerError() {
        logger.error("Job", "Job " + getClass().getSimpleName() + " failed");
    }
}
