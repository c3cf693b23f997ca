package com.core.cbx.logging;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Logs the release that runs: the version in the jar manifest ("development" outside a jar).
 */
public final class ReleaseLogManager {
    private static final CNTLogger LOGGER = LogFactory.getLogger(ReleaseLogManager.class);
    private static final ReleaseLogManager INSTANCE = new ReleaseLogManager();

    private ReleaseLogManager() {
    }

    public static ReleaseLogManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        // getImplementationVersion is null when the classes don't come from a jar whose manifest
        // has Implementation-Version; null or blank logs "development".
        LOGGER.info("Release: " + StringUtils.defaultIfBlank(
                ReleaseLogManager.class.getPackage().getImplementationVersion(), "development"));
    }
}
