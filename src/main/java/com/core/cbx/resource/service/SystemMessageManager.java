package com.core.cbx.resource.service;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

/**
 * The system messages. No message is read by code yet, so there is no message data to load:
 * the two start-up steps only record how far the messages are set up.
 */
public final class SystemMessageManager {
    private static final CNTLogger LOGGER = LogFactory.getLogger(SystemMessageManager.class);
    private static final SystemMessageManager INSTANCE = new SystemMessageManager();
    private volatile String state = "none";

    private SystemMessageManager() {
    }

    public static SystemMessageManager getInstance() {
        return INSTANCE;
    }

    /**
     * The messages needed before the caches exist.
     */
    public void miniInit() {
        state = "minimal";
        LOGGER.debug("System messages: " + state);
    }

    public void init() {
        state = "all";
        LOGGER.debug("System messages: " + state);
    }
}
