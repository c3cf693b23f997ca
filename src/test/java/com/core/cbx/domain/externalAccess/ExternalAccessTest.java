/*
 * Drives external-access requests end to end. Master updates of a vendor raise pending requests,
 * and ProcessExternalAccessRequest contexts run through ActionDispatcher approve or reject them.
 * An approval is checked by its effects: the request's status and external domain, a new spoke
 * domain and a user built from the vendor contact, copies of the vendor and of a codelist book in
 * that domain, notifications, and later updates sent to the spoke. The class logs in once as demo
 * after the startup routine and saves a vendor DomainGroup owned by DEMO. Tests that switch users
 * log back in as demo before they finish.
 */
package com.core.cbx.domain.externalAccess;

import static com.core.cbx.action.ActionDispatcherTest.list;
import static com.core.cbx.action.ActionDispatcherTest.record;
import static com.core.cbx.action.ActionDispatcherTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.TestDatabase;
import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.ProcessExternalAccessRequest;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.helper.MasterActionHelper;
import com.core.cbx.data.DataCoreTest;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.AuthorizationUtil;
import com.core.cbx.security.acl.UserUtil;
import com.core.cbx.startup.BaseStartUp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * External access requested by master updates and processed through ActionDispatcher, as the
 * demo user of the hub domain DEMO.
 */
public class ExternalAccessTest {

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.start();
        // The property is cleared so that BaseStartUp.run starts with it unset, whatever an
        // earlier test in the same JVM left behind.
        System.clearProperty("cbx.backendProcess");
        BaseStartUp.run();
        AuthenticationUtil.login("demo");
        save("DomainGroup", "name", "DEMO_VENDOR", "category", "vendor", "ownerDomain", "DEMO");
    }

    @AfterClass
    public static void logout() {
        AuthenticationUtil.logout();
    }

    /**
     * Returns the single pending vendor request, or null when there is none, which the last
     * assertion of the approval test relies on.
     */
    private static DynamicEntity pendingRequest() throws DataException {
        Criterion criterion = new Criterion("ExternalAccessRequest");
        criterion.addRestriction(Restriction.eq("status", "pending"));
        criterion.addRestriction(Restriction.eq("accessCategory", "vendor"));
        return DynamicEntityModel.findUniqueBy(criterion, true);
    }

    /**
     * Runs the given action type on the request through the dispatcher and returns the result the
     * context records, such as processed or invalid.
     */
    private static String process(DynamicEntity request, String actionType) throws Exception {
        ProcessExternalAccessRequest context = new ProcessExternalAccessRequest(request, actionType, null);
        ActionDispatcher.execute(context);
        return (String) context.getResultValue("result");
    }

    private static DynamicEntity notification(String subject) throws DataException {
        return DynamicEntityModel.findUniqueEntityBy("Notification", "subject", subject, true);
    }

    @Test
    public void approvesTheRequestOfAnAdoptedMasterAndSendsTheMastersUpdates() throws Exception {
        // This hub book saved in DEMO should later show up in the new spoke domain with all 3
        // items.
        DataCoreTest.saveBook("HUBBOOK", "DEMO");
        // The approved request reports a domain id derived from this code, and the same id appears
        // on the user, the vendor copy and the book below.
        DynamicEntity vendor = save("Vendor", "refNo", "V2", "code", "Acme  Ltd.", "vendorName", "Acme",
                "profileType", 0L, "editingStatus", "confirmed", "adoptExternalAccess", true, "vendorContacts",
                list(record("VendorContact", "firstName", "Bob", "lastName", "Lee", "email", "bob@acme.test")));
        // applyUpdate on a confirmed vendor with adoptExternalAccess set creates the pending
        // request that is read next.
        MasterActionHelper.applyUpdate(vendor);
        DynamicEntity request = pendingRequest();
        assertEquals("vendor", request.getString("accessCategory"));
        assertEquals("processed", process(request, "approve"));

        request = DynamicEntityModel.getFullEntity("ExternalAccessRequest", request.getId());
        assertEquals("approved ACME_LTD new", request.getString("status") + " " + request.getString("externalDomainId")
                + " " + request.getString("externalDomainType"));
        assertTrue(ExternalAccessModel.isExternalDomain("ACME_LTD"));
        // The notification to the hub's users carries the new user's id, and the approval message
        // goes to the contact's email address.
        String userId = notification("External access to DEMO").getEntityCollection("notificationToUsers").iterator()
                .next().getString("userId");
        assertEquals("bob@acme.test", notification("Your request for external access is approved")
                .getEntityCollection("notificationToEmails").iterator().next().getString("emailAddr"));

        // the contact's user works in the spoke domain, as an ADMIN who may save its vendor copy
        AuthenticationUtil.logout();
        // The new user can log in. Its stored password must not equal the encoding of the
        // one-letter password p, so no fixed default is used.
        AuthenticationUtil.login("bob@acme.test");
        try {
            DynamicEntity bob = DynamicEntityModel.getFullEntity("User", userId);
            assertEquals("bob@acme.test ACME_LTD ACME_LTD Bob Lee", bob.getString("loginId") + " " + bob.getDomainId()
                    + " " + bob.getString("defaultWorkingDomainId") + " " + bob.getString("firstName") + " "
                    + bob.getString("lastName"));
            assertNotNull(bob.getString("password"));
            assertNotEquals("no fixed default password", UserUtil.encodePassword("bob@acme.test", "p"),
                    bob.getString("password"));
            DynamicEntity copy = DynamicEntityModel.findUniqueEntityBy("Vendor", "refNo", "V2", true);
            assertEquals("ACME_LTD", copy.getDomainId());
            assertEquals("Bob", copy.getEntityCollection("vendorContacts").iterator().next().getString("firstName"));
            assertEquals(AccessRight.ACTION_ALLOW,
                    AuthorizationUtil.authorizeAction(copy, "vendor", "form", "saveDoc"));
            DynamicEntity book = DynamicEntityModel.findUniqueEntityBy("CodelistBook", "name", "HUBBOOK", true);
            assertEquals("ACME_LTD 3", book.getDomainId() + " " + book.getEntityCollection("codelists").size());
        } finally {
            // The demo login is restored even when an assertion fails, because the later steps and
            // tests run as demo.
            AuthenticationUtil.logout();
            AuthenticationUtil.login("demo");
        }

        // another request of the vendor is approved with the same domain
        MasterActionHelper.applyUpdate(vendor);
        // A second request from the same vendor reuses the domain, which is reported as existing.
        request = pendingRequest();
        assertEquals("processed", process(request, "approve"));
        assertEquals("existing", DynamicEntityModel.getFullEntity("ExternalAccessRequest", request.getId())
                .getString("externalDomainType"));

        // the updates of a master record of profile type 1 are sent to its spoke domain
        vendor.put("profileType", 1L);
        // With profile type 1, the update also reaches the spoke. The copy sent there is read
        // under a temporary system login, with its refNo prefixed by [sys_update]_ and profile
        // type 2.
        MasterActionHelper.applyUpdate(vendor);
        assertEquals("1 V2", vendor.getLong("profileType") + " " + vendor.getString("refNo"));
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity sent = DynamicEntityModel.findUniqueEntityBy("Vendor", "refNo", "[sys_update]_V2", false);
            assertEquals("ACME_LTD 2", sent.getDomainId() + " " + sent.getLong("profileType"));
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
        // The profile type 1 update raised no new pending request, so none is left over for other
        // tests.
        assertNull(pendingRequest());
    }

    /**
     * Saves a request directly, without a master update, with the party stored as a serialized
     * vendor that holds one contact email.
     */
    private static DynamicEntity request(String code, String email, String accessCategory, String status)
            throws DataException {
        DynamicEntity party = record("Vendor", "code", code, "vendorContacts", list(record("VendorContact", "email",
                email)));
        return save("ExternalAccessRequest", "ownerDomainId", "DEMO", "accessCategory", accessCategory, "status",
                status, "externalPartyObject", SerializationManager.serialize(party));
    }

    @Test
    public void rejectsAPendingRequestAndRefusesOneNotPendingOrWithoutADomainGroup() throws Exception {
        DynamicEntity request = request("R1", "eve@r1.test", "vendor", "new");
        // Approving a request in status new yields invalid instead of processed.
        assertEquals("invalid", process(request, "approve"));
        request.put("status", "pending");
        // Setting the status on the in-memory request is enough for the reject, which then stores
        // the status rejected.
        assertEquals("processed", process(request, "reject"));

        request = DynamicEntityModel.getFullEntity("ExternalAccessRequest", request.getId());
        assertEquals("rejected", request.getString("status"));
        assertNull(request.get("externalDomainId"));
        assertEquals("eve@r1.test", notification("Your request for external access is rejected")
                .getEntityCollection("notificationToEmails").iterator().next().getString("emailAddr"));

        // No DomainGroup exists for the customer category, so the approval throws ActionException.
        request = request("R2", "ann@r2.test", "customer", "pending");
        try {
            process(request, "approve");
            fail();
        } catch (ActionException expected) {
            // The failed approval leaves the request pending and creates no domain named after the
            // party code.
            assertEquals("pending", DynamicEntityModel.getFullEntity("ExternalAccessRequest", request.getId())
                    .getString("status"));
            assertNull(DynamicEntityModel.getEntityHeaderById("Domain", "R2"));
            // The login is reset and any temporary user is destroyed, so later tests start as demo
            // with no user left over.
            AuthenticationUtil.logout();
            AuthenticationUtil.destroyTempUser();
            assertNull("no temp user left over", AuthenticationUtil.getUser());
            AuthenticationUtil.login("demo");
        }
    }
}
