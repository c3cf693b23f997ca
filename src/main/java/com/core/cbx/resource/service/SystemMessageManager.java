package com.core.cbx.resource.service;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

/**
 * The system messages. No message is read by code yet, so there is no message data to load and
 * the start-up steps only log.
 */
public final class SystemMessageManager {
    private static final CNTLogger LOGGER = LogFactory.getLogger(SystemMessageManager.class);
    private static final SystemMessageManager INSTANCE = new SystemMessageManager();

    private SystemMessageManager() {
    }

    public static SystemMessageManager getInstance() {
        return INSTANCE;
    }

    /**
     * The messages needed before the caches exist.
     */
    public void miniInit() {
        // Called during start-up before init; both steps only log.
        LOGGER.debug("Minimal system messages ready");
    }

    public void init() {
        LOGGER.debug("System messages ready");
    }
}
