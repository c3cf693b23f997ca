package com.core.cbx.security.acl;

/**
 * Rights that the access rules grant, with the level stored in the rule records: of actions
 * (RuleAction), of data (MemberRuleData) and of fields (RuleUi, where 0 hides the field).
 */
public enum AccessRight {
    /**
     * ACTION levels are compared with RuleAction.accessRight; the EDITABLE levels are stored
     * levels of data and field rules.
     */
    ACTION_DENY(0), ACTION_ALLOW(1), DATA_EDITABLE(2), UI_EDITABLE(2);

    private final int level;

    AccessRight(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
