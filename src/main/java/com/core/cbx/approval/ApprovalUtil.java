package com.core.cbx.approval;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

/**
 * Builds the approval profile (AprvProfile) of a document from an approval template (AprvTempl):
 * the template's settings and notifications, and its stages (AprvTemplStage) and approvers
 * (AprvTemplApprover) as pending AprvStage and AprvStageApprover records. The user who saves it is
 * the requester (createUser, which the save writes as loginId@domainId).
 */
public final class ApprovalUtil {
    private static final String PENDING = "pending";
    /**
     * Only these template fields reach the profile. Other template fields are not copied.
     */
    private static final String[] PROFILE_FIELDS = {"rejectReturnTo", "rejectReturnStageSeq", "invokeApproved",
        "invokeApprovedClass", "invokeRejected", "invokeRejectedClass"};
    private static final String[] NOTIFY_EVENTS = {"StageApproved", "StageRejected", "StageAvailable",
        "ProfileApproved", "ProfileRejected"};
    private static final String[] STAGE_FIELDS = {"seq", "mandatory", "lastStage", "minApproved"};
    private static final String[] APPROVER_FIELDS = {"assigneeType", "assigneeId", "assigneeGroupId",
        "assigneeGroupType"};

    private ApprovalUtil() {
    }

    /**
     * The new profile, not saved yet.
     */
    public static DynamicEntity createApprovalProfile(DynamicEntity doc, String approvalTemplateId)
            throws DataException {
        // The full entity is read, so the template's stages, approvers and notification profiles
        // come with it.
        DynamicEntity template = DynamicEntityModel.getFullEntity("AprvTempl", approvalTemplateId);
        DynamicEntity profile = copyFields(template, "AprvProfile", PROFILE_FIELDS);
        profile.put("status", PENDING);
        profile.put("docId", doc.getId());
        profile.put("docEntityName", doc.getEntityName());
        // Each event copies its flag and its list. For example, "StageApproved" copies
        // notifyStageApproved and notifyStageApprovedProfiles.
        for (String event : NOTIFY_EVENTS) {
            profile.put("notify" + event, template.get("notify" + event));
            // Each selection becomes a new SelectionField with only its ref.
            for (DynamicEntity selection : template.getEntityCollection("notify" + event + "Profiles")) {
                profile.getEntityCollection("notify" + event + "Profiles")
                        .add(copyFields(selection, "SelectionField", "ref"));
            }
        }
        // Stages are added in the order the template gives them. seq is copied, not renumbered.
        for (DynamicEntity templateStage : template.getEntityCollection("stages")) {
            DynamicEntity stage = copyFields(templateStage, "AprvStage", STAGE_FIELDS);
            // Every stage and approver starts as pending, whatever the template held.
            stage.put("status", PENDING);
            for (DynamicEntity templateApprover : templateStage.getEntityCollection("approvers")) {
                DynamicEntity approver = copyFields(templateApprover, "AprvStageApprover", APPROVER_FIELDS);
                approver.put("status", PENDING);
                stage.getEntityCollection("approvers").add(approver);
            }
            profile.getEntityCollection("stages").add(stage);
        }
        // Nothing is saved here. The caller saves the profile, and the saving user becomes the
        // requester.
        return profile;
    }

    /**
     * A new record of the entity with the fields of the source.
     */
    private static DynamicEntity copyFields(DynamicEntity source, String entityName, String... fieldIds)
            throws DataException {
        // A new record is made each time, so the template's records are neither shared nor
        // changed.
        DynamicEntity target = DynamicEntityModel.createDynamicEntity(entityName);
        for (String fieldId : fieldIds) {
            target.put(fieldId, source.get(fieldId));
        }
        return target;
    }
}
