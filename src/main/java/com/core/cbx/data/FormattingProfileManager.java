package com.core.cbx.data;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

/**
 * The formatting profiles of fields. No profile is read by code in the build yet, so start-up
 * has nothing to load.
 */
public final class FormattingProfileManager {
    private static final CNTLogger LOGGER = LogFactory.getLogger(FormattingProfileManager.class);
    private static final FormattingProfileManager INSTANCE = new FormattingProfileManager();

    private FormattingProfileManager() {
    }

    public static FormattingProfileManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        LOGGER.debug("Formatting profiles ready");
    }
}
