package com.core.cbx.security.acl;

/**
 * Rights that the access rules grant, with the level stored in the rule records.
 */
public enum AccessRight {
    ACTION_DENY(0), ACTION_ALLOW(1);

    private final int level;

    AccessRight(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
