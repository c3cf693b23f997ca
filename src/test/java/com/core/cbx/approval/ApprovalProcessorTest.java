/*
 * Drives ApprovalProcessor from request to decision. Each test saves a vendor and a template,
 * requests approval, and then approves or rejects stage by stage through decide, checking the
 * profile with states and the notifications, vendor fields and access requests that the processing
 * writes. The template has two mandatory stages: the first with approver groups g1 (demo, type 1)
 * and g2 (amy's group, type 2), and the last with g3 (demo). Handler is named in the template as
 * the class to invoke on approval and on rejection; it copies the profile status into vendorName,
 * which the tests read back. All tests run as demo and share amy and her group, created once in
 * start.
 */
package com.core.cbx.approval;

import static com.core.cbx.action.ActionDispatcherTest.list;
import static com.core.cbx.action.ActionDispatcherTest.record;
import static com.core.cbx.action.ActionDispatcherTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.core.cbx.TestDatabase;
import com.core.cbx.approval.exception.ApprovalException;
import com.core.cbx.approval.handler.ApprovalProfileEventHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Approvals of vendors requested by the demo user (domain DEMO) from stored templates of two
 * mandatory stages: the first approved by demo and by a group of amy, the last by demo.
 */
public class ApprovalProcessorTest {
    /**
     * Each event gets a notify flag and a notification profile whose id is derived from the event
     * name.
     */
    private static final String[] EVENTS = {"StageApproved", "StageRejected", "StageAvailable", "ProfileApproved",
        "ProfileRejected"};
    /**
     * Set once in start; amy is the only member of the group, so type-2 approvers resolve to her.
     */
    private static String amyId;
    private static String groupId;

    /** Writes the profile's status into the document's name. */
    public static class Handler implements ApprovalProfileEventHandler {
        @Override
        public void execute(DynamicEntity doc, DynamicEntity aprvProfile) {
            doc.put("vendorName", aprvProfile.getString("status"));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.start();
        // Everything in this class is done as demo; the profile's createUser is later expected to
        // read demo@DEMO.
        AuthenticationUtil.login("demo");
        amyId = save("User", "loginId", "amy", "email", "amy@localhost").getId();
        groupId = save("Group").getId();
        save("GroupMember", "groupId", groupId, "memberId", amyId);
    }

    @AfterClass
    public static void logout() {
        AuthenticationUtil.logout();
    }

    private static DynamicEntity approver(long assigneeType, String assigneeId, String assigneeGroupId)
            throws DataException {
        // As the template uses it, type 1 names a user in assigneeId and type 2 a group.
        // assigneeGroupId is the label that states sorts approvers by.
        return record("AprvTemplApprover", "assigneeType", assigneeType, "assigneeId", assigneeId, "assigneeGroupId",
                assigneeGroupId);
    }

    private static String saveTemplate(long rejectReturnTo, boolean withStages) throws DataException {
        // rejectReturnTo is stored as given, and the tests use values 1 to 4; rejectReturnStageSeq
        // is fixed at 2.
        DynamicEntity template = record("AprvTempl", "rejectReturnTo", rejectReturnTo, "rejectReturnStageSeq", 2L,
                "invokeApproved", true, "invokeApprovedClass", Handler.class.getName(), "invokeRejected", true,
                "invokeRejectedClass", Handler.class.getName());
        for (String event : EVENTS) {
            template.put("notify" + event, true);
            // For example, StageApproved becomes np-approval-stage-approved: the regex puts a
            // hyphen between a lower-case and an upper-case letter, and the result is lowercased.
            template.put("notify" + event + "Profiles", list(record("SelectionField", "ref", DynamicEntityModel
                    .getEntityHeaderById("NotificationProfile", "np-approval-" + event.replaceAll("([a-z])([A-Z])",
                            "$1-$2").toLowerCase()))));
        }
        // With withStages false, the template is saved without stages, which the request test uses
        // for a failing case.
        if (withStages) {
            template.put("stages", list(record("AprvTemplStage", "seq", 1L, "mandatory", true, "approvers",
                    list(approver(1L, "user-demo", "g1"), approver(2L, groupId, "g2"))), record("AprvTemplStage",
                    "seq", 2L, "mandatory", true, "lastStage", true, "approvers", list(approver(1L, "user-demo", "g3")))));
        }
        DynamicEntityModel.saveEntity(template);
        return template.getId();
    }

    private static DynamicEntity vendor(String refNo) throws DataException {
        // Each vendor has adoptExternalAccess true; the approval test expects one more pending
        // vendor ExternalAccessRequest after the last stage.
        return save("Vendor", "refNo", refNo, "vendorName", "Acme", "profileType", 0L, "adoptExternalAccess", true);
    }

    private static String request(DynamicEntity vendor, long rejectReturnTo) throws Exception {
        // Saves a fresh template with stages for each request and returns the new profile's id.
        return ApprovalProcessor.requestForApproval(vendor, saveTemplate(rejectReturnTo, true)).getProfile().getId();
    }

    /** The profile's status and its stages by seq: status, * when current, and the approvers' statuses. */
    private static String states(String profileId) throws DataException {
        DynamicEntity profile = DynamicEntityModel.getFullEntity("AprvProfile", profileId);
        // Stages are keyed by seq in a TreeMap so they print as stage 1 then stage 2, and
        // approvers are keyed by group label so g1 comes before g2. A fresh profile reads pending
        // [pending* pending pending, pending pending].
        TreeMap<Long, String> stages = new TreeMap<Long, String>();
        for (DynamicEntity stage : profile.getEntityCollection("stages")) {
            TreeMap<String, String> approvers = new TreeMap<String, String>();
            for (DynamicEntity approver : stage.getEntityCollection("approvers")) {
                approvers.put(approver.getString("assigneeGroupId"), approver.getString("status"));
            }
            stages.put(stage.getLong("seq"), stage.getString("status")
                    + (stage.getBoolean("currentStage", false) ? "* " : " ") + String.join(" ", approvers.values()));
        }
        // TreeMap.values() prints as [a, b], which gives the bracketed part.
        return profile.getString("status") + " " + stages.values();
    }

    private static ApprovalProcessor decide(String profileId, long seq, long assigneeType, String userId,
            boolean approve) throws Exception {
        // Finds the approver id for the given stage seq and assignee type by scanning every stage
        // and approver of the full profile.
        String approverId = null;
        for (DynamicEntity stage : DynamicEntityModel.getFullEntity("AprvProfile", profileId)
                .getEntityCollection("stages")) {
            for (DynamicEntity approver : stage.getEntityCollection("approvers")) {
                if (stage.getLong("seq") == seq && approver.getLong("assigneeType") == assigneeType) {
                    approverId = approver.getId();
                }
            }
        }
        // The decision carries comment ok and, for a rejection only, reason too dear; custText1 is
        // set to decided so the tests can see custom fields saved and reset.
        DecisionInfo decision = new DecisionInfo(approverId, userId, "ok", approve ? null : "too dear");
        decision.getCustomFields().put("custText1", "decided");
        ApprovalProcessor processor = ApprovalProcessor.retrieveApprovalProcessor(decision);
        if (approve) {
            processor.approveStage(decision);
            return processor;
        }
        // Returns whatever rejectStage returns; the tests treat a result as the restarted
        // profile's processor and null as no restart.
        return processor.rejectStage(decision);
    }

    private static DynamicEntity notification(String subject) throws DataException {
        return DynamicEntityModel.findUniqueEntityBy("Notification", "subject", subject, true);
    }

    /**
     * Pending vendor access requests, counted before and after the final approval.
     */
    private static List<DynamicEntity> pendingAccessRequests() throws DataException {
        Criterion criterion = new Criterion("ExternalAccessRequest");
        criterion.addRestriction(Restriction.eq("status", "pending"));
        criterion.addRestriction(Restriction.eq("accessCategory", "vendor"));
        return DynamicEntityModel.findEntities(criterion, false);
    }

    @Test
    public void requestsAnApprovalOnceWithItsFirstStageCurrent() throws Exception {
        DynamicEntity vendor = vendor("APL-REQ");
        String profileId = request(vendor, 4L);

        // Stage 1 is current and both of its approvers are pending; stage 2 waits.
        assertEquals("pending [pending* pending pending, pending pending]", states(profileId));
        DynamicEntity profile = DynamicEntityModel.getFullEntity("AprvProfile", profileId);
        assertEquals(vendor.getId() + " Vendor demo@DEMO", profile.getString("docId") + " "
                + profile.getString("docEntityName") + " " + profile.getString("createUser"));
        TreeSet<String> approvers = new TreeSet<String>();
        // Stage 1's notification reaches both of its approvers: demo directly, and amy through the
        // group.
        for (DynamicEntity toUser : notification("Stage 1 of Vendor APL-REQ waits for your approval")
                .getEntityCollection("notificationToUsers")) {
            approvers.add(toUser.getString("userId"));
        }
        assertEquals(new TreeSet<String>(Arrays.asList("user-demo", amyId)), approvers);

        // A second request for the same vendor is expected to fail with 000011. A new vendor whose
        // template has no stages is expected to fail with 000012.
        for (DynamicEntity doc : Arrays.asList(vendor, vendor("APL-NONE"))) {
            try {
                ApprovalProcessor.requestForApproval(doc, saveTemplate(4L, doc == vendor));
                fail();
            } catch (ApprovalException e) {
                assertEquals(doc == vendor ? "000011" : "000012", e.getId());
            }
        }
    }

    @Test
    public void approvesEachStageByAllItsGroupsThenConfirmsTheDocument() throws Exception {
        DynamicEntity vendor = vendor("APL-OK");
        String profileId = request(vendor, 4L);

        // demo approves g1; stage 1 stays current until g2 decides too.
        decide(profileId, 1, 1L, "user-demo", true);
        assertEquals("pending [pending* approved pending, pending pending]", states(profileId));
        try {
            // demo is not in amy's group, so a decision for g2 made as demo fails with 000019.
            decide(profileId, 1, 2L, "user-demo", true);
            fail();
        } catch (ApprovalException e) {
            assertEquals("000019", e.getId());
        }
        // amy's approval completes stage 1 and makes stage 2 current.
        decide(profileId, 1, 2L, amyId, true);
        assertEquals("pending [approved approved approved, pending* pending]", states(profileId));
        List<String> amysDecision = new ArrayList<String>();
        for (DynamicEntity stage : DynamicEntityModel.getFullEntity("AprvProfile", profileId).getEntityCollection("stages")) {
            for (DynamicEntity approver : stage.getEntityCollection("approvers")) {
                if (amyId.equals(approver.getString("userId"))) {
                    amysDecision.add(approver.getString("custText1"));
                }
            }
        }
        assertEquals("the decision's custom field is saved", Arrays.asList("decided"), amysDecision);
        // Counted beforehand, so only the one request added by the final approval is checked.
        int accessRequests = pendingAccessRequests().size();
        // Approving the last stage approves the profile. The assertions below then expect the
        // vendor confirmed, Handler's approved written into its name, and an approval notification
        // sent.
        decide(profileId, 2, 1L, "user-demo", true);

        assertEquals("approved [approved approved approved, approved approved]", states(profileId));
        vendor = DynamicEntityModel.getFullEntity("Vendor", vendor.getId());
        assertEquals("confirmed approved", vendor.getString("editingStatus") + " " + vendor.getString("vendorName"));
        assertNotNull(notification("Vendor APL-OK is approved"));
        List<DynamicEntity> requests = pendingAccessRequests();
        assertEquals(accessRequests + 1, requests.size());
        // Removed so that they do not carry into later counts.
        for (DynamicEntity request : requests) {
            DynamicEntityModel.deleteEntity(request);
        }
    }

    @Test
    public void rejectsTheProfileAndRestartsItAsItSays() throws Exception {
        // Expected states of the restarted profile for rejectReturnTo 1 to 4. Values 1 and 2
        // restart at stage 1; 3 restarts at stage 2 and keeps stage 1's approvals; 4 does not
        // restart, hence null.
        String[] restarted = {"pending [pending* pending pending, pending pending]",
            "pending [pending* pending pending, pending pending]", "pending [approved approved approved, pending* pending]",
            null};
        for (int rejectReturnTo = 1; rejectReturnTo <= 4; rejectReturnTo++) {
            DynamicEntity vendor = vendor("APL-R" + rejectReturnTo);
            String profileId = request(vendor, rejectReturnTo);
            decide(profileId, 1, 1L, "user-demo", true);
            decide(profileId, 1, 2L, amyId, true);
            // demo rejects stage 2, which rejects the profile whatever rejectReturnTo is.
            ApprovalProcessor restart = decide(profileId, 2, 1L, "user-demo", false);

            assertEquals("rejected [approved approved approved, rejected rejected]", states(profileId));
            assertEquals(restarted[rejectReturnTo - 1], restart == null ? null : states(restart.getProfile().getId()));
            vendor = DynamicEntityModel.getFullEntity("Vendor", vendor.getId());
            // Only rejectReturnTo 4 leaves editingStatus at draft; Handler writes rejected into
            // the name in every case.
            assertEquals((rejectReturnTo == 4 ? "draft" : null) + " rejected", vendor.getString("editingStatus") + " "
                    + vendor.getString("vendorName"));
            assertNotNull(notification("Vendor APL-R" + rejectReturnTo + " is rejected"));
            if (restart != null) {
                // On the restarted profile, approvers still pending must have custText1 cleared.
                for (DynamicEntity stage : DynamicEntityModel.getFullEntity("AprvProfile", restart.getProfile().getId())
                        .getEntityCollection("stages")) {
                    for (DynamicEntity approver : stage.getEntityCollection("approvers")) {
                        if ("pending".equals(approver.getString("status"))) {
                            assertNull("the decision's custom field is reset", approver.get("custText1"));
                        }
                    }
                }
                // Rejects the restarted profile at its current stage (stage 2 for case 3,
                // otherwise stage 1). That sends a second rejection notification, and both go to
                // demo as the requester.
                decide(restart.getProfile().getId(), rejectReturnTo == 3 ? 2 : 1, 1L, "user-demo", false);
                Criterion criterion = new Criterion("Notification");
                criterion.addRestriction(Restriction.eq("subject", "Vendor APL-R" + rejectReturnTo + " is rejected"));
                List<DynamicEntity> rejections = DynamicEntityModel.findEntities(criterion, true);
                assertEquals(2, rejections.size());
                for (DynamicEntity rejection : rejections) {
                    assertEquals("the requester", "user-demo", rejection.getEntityCollection("notificationToUsers")
                            .iterator().next().getString("userId"));
                }
            }
        }
    }
}
