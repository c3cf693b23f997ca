package com.core.cbx.event;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Dispatches the events of the system. No part of the system listens to them yet, so an event
 * is written to the log.
 */
public final class EventDispatcher {
    private static final CNTLogger LOGGER = LogFactory.getLogger(EventDispatcher.class);

    private EventDispatcher() {
    }

    /**
     * A decision changed an approval profile: its state before and after.
     */
    public static void dispatchApprovalChangesEvent(DynamicEntity before, DynamicEntity after) {
        // Reads the id and status of both records, so neither may be null. The log line is the
        // only effect.
        LOGGER.info("Approval changes: profile " + before.getId() + " " + before.getString("status") + ", now profile "
                + after.getId() + " " + after.getString("status"));
    }
}
