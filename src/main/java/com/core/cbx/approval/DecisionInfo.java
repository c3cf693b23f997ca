package com.core.cbx.approval;

import java.util.HashMap;
import java.util.Map;

/**
 * The decision of a user on an approver (AprvStageApprover) of an approval: its comment, the
 * reason of a rejection, and the values of the approver's custom fields (cust*), which the caller
 * puts into getCustomFields().
 */
public class DecisionInfo {
    private final String aprvStageApproverId;
    private final String userId;
    private final String comment;
    private final String rejectReason;
    /**
     * Starts empty and is handed out as it is. The caller puts the cust* values into this map.
     */
    private final Map<String, Object> customFields = new HashMap<String, Object>();

    /**
     * The ids, comment and reject reason are kept as given and are not checked here.
     */
    public DecisionInfo(String aprvStageApproverId, String userId, String comment, String rejectReason) {
        this.aprvStageApproverId = aprvStageApproverId;
        this.userId = userId;
        this.comment = comment;
        this.rejectReason = rejectReason;
    }

    public String getAprvStageApproverId() {
        return aprvStageApproverId;
    }

    public String getUserId() {
        return userId;
    }

    public String getComment() {
        return comment;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }
}
