/*
 * Calls NotificationModel.sendNotification through its overloads, with a profile saved per test,
 * and checks three outputs. These are the stored Notification found by its rendered subject, the
 * pop-up commands queued under "instantNotification", and the mail received by a local GreenMail
 * server. Set-up starts that server and a command listener for EmailNotificationHandler in this
 * JVM before the demo login. Mail is therefore sent after the call returns, and the tests wait for
 * it. Between them the tests draw recipients from user, group and domain selections, plain
 * addresses, a document field, task assignees, next approvers and document contacts.
 */
package com.core.cbx.notification;

import static com.core.cbx.action.ActionDispatcherTest.list;
import static com.core.cbx.action.ActionDispatcherTest.record;
import static com.core.cbx.action.ActionDispatcherTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.command.CommandListenerTest;
import com.core.cbx.command.CommandQueueModel;
import com.core.cbx.command.consumer.NonTransactedCommandConsumer;
import com.core.cbx.command.entity.Command;
import com.core.cbx.command.handler.EmailNotificationHandler;
import com.core.cbx.command.listener.CommandMessageListener;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.jms.JmsFactory;
import com.core.cbx.security.AuthenticationUtil;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Notifications sent by the demo user from stored profiles, mailed by a running command listener.
 */
public class NotificationModelTest {
    /**
     * Shared by all tests and stopped in stop(), so mails from every test land on it.
     */
    private static GreenMail smtp;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("cbx.backendProcess", "true");
        smtp = CommandListenerTest.startSmtpServer();
        // The listener handles the mail commands in this JVM after sendNotification has returned,
        // which is why the mail checks wait.
        CommandQueueModel.startCommandMessageListener(
                new CommandMessageListener(new EmailNotificationHandler(), EmailNotificationHandler.COMMAND_TYPE));
        AuthenticationUtil.login("demo");
    }

    @AfterClass
    public static void stop() throws Exception {
        AuthenticationUtil.logout();
        JmsFactory.getInstance().close();
        smtp.stop();
    }

    /**
     * Recipient fields reach record as alternating names and values, for example "taskAssignee",
     * true. The shared content falls back to 'all' when no customer parameter is given. With
     * customer "Bo" and a book named SIZE it gives "<p>Dear Bo, book SIZE is ready.</p>".
     */
    private static DynamicEntity saveProfile(String name, String subject, boolean email, boolean popup,
            Object... recipientFields) throws DataException {
        DynamicEntity profile = record("NotificationProfile", recipientFields);
        profile.put("profileName", name);
        profile.put("subject", subject);
        profile.put("content", "<p>Dear ${customer!'all'}, book ${reqDoc.name} is ready.</p>");
        profile.put("emailEnabled", email);
        profile.put("instantPopupEnabled", popup);
        DynamicEntityModel.saveEntity(profile);
        return profile;
    }

    private static DynamicEntity selection(DynamicEntity ref) throws DataException {
        return record("SelectionField", "ref", ref);
    }

    private static DynamicEntity sentNotification(String subject) throws DataException {
        // Expects exactly one notification per subject, so each test's profile must render a
        // subject of its own.
        return DynamicEntityModel.findUniqueEntityBy("Notification", "subject", subject, true);
    }

    private static Set<String> values(DynamicEntity entity, String collection, String fieldId) {
        Set<String> values = new TreeSet<String>();
        for (DynamicEntity child : entity.getEntityCollection(collection)) {
            values.add(child.getString(fieldId));
        }
        return values;
    }

    /** The user ids, subjects and texts of the pop-up commands waiting. */
    private static Set<List<String>> popups() throws DataException {
        Set<List<String>> popups = new HashSet<List<String>>();
        // Each payload list is the user id, the subject and the plain text, as the expectations
        // show; the set ignores the order of the commands.
        for (Command command : NonTransactedCommandConsumer.getInstance().retrieveAll("instantNotification")) {
            popups.add(command.getPayloads());
        }
        return popups;
    }

    @Test
    public void sendsTheNotificationOfAProfileByMailAndPopUp() throws Exception {
        // The new user is in domain NOTE and joins the group, so both the group and the domain
        // selection reach this user; the user selection reaches demo.
        DynamicEntity ann = save("User", "loginId", "ann", "email", "ann@localhost", "domainId", "NOTE");
        DynamicEntity group = save("Group");
        save("GroupMember", "groupId", group.getId(), "memberId", ann.getId());
        DynamicEntity domain = record("Domain");
        domain.setId("NOTE");
        DynamicEntityModel.saveEntity(domain);
        DynamicEntity demo = DynamicEntityModel.getEntityHeaderById("User", "user-demo");
        // Mail and pop-up are both on, and the profile also names one plain address to mail.
        DynamicEntity profile = saveProfile("shipped", "Book ${reqDoc.name} for ${customer}", true, true,
                "userRecipients", list(selection(demo)), "groupRecipients", list(selection(group)),
                "domainRecipients", list(selection(domain)), "toEmail", "buyer@localhost");
        DynamicEntity book = record("CodelistBook", "name", "SIZE");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("customer", "Bo");

        // The book is both the main document and the single reference document, sent with one
        // attachment and the customer parameter.
        NotificationModel.sendNotification(profile.getId(), book, list(book),
                Collections.singletonMap("report.txt", "report".getBytes(StandardCharsets.UTF_8)), params);

        DynamicEntity notification = sentNotification("Book SIZE for Bo");
        assertEquals("<p>Dear Bo, book SIZE is ready.</p>", notification.getString("content"));
        // The users reached are demo and the new user; the plain address is stored in
        // notificationToEmails, not among the users.
        assertEquals(new TreeSet<String>(Arrays.asList("user-demo", ann.getId())),
                values(notification, "notificationToUsers", "userId"));
        assertEquals(Collections.singleton("buyer@localhost"),
                values(notification, "notificationToEmails", "emailAddr"));
        assertEquals(Collections.singleton(book.getId()), values(notification, "notificationRefDocs", "refDocId"));
        DynamicEntity attachment = notification.getEntityCollection("notificationAttachments").iterator().next();
        assertEquals("report.txt", attachment.getEntity("attachmentId").getString("fileName"));
        // The pop-up text is the rendered content without its HTML tags, so "<p>Dear Bo, book SIZE
        // is ready.</p>" becomes "Dear Bo, book SIZE is ready.". One command is queued per user
        // recipient.
        String popupText = "Dear Bo, book SIZE is ready.";
        assertEquals(new HashSet<List<String>>(Arrays.asList(Arrays.asList("user-demo", "Book SIZE for Bo", popupText),
                Arrays.asList(ann.getId(), "Book SIZE for Bo", popupText))), popups());

        // A single mail from the listener carries both users' addresses and the plain address;
        // this waits up to 10 seconds for it.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Book SIZE for Bo", mail.getSubject());
        // InternetAddress.toString joins the addresses with ", ", so they are split and sorted
        // before the comparison.
        String to = InternetAddress.toString(mail.getRecipients(RecipientType.TO));
        assertEquals(new TreeSet<String>(Arrays.asList("ann@localhost", "buyer@localhost", "demo@localhost")),
                new TreeSet<String>(Arrays.asList(to.split(", "))));
        // Part 0 of the multipart mail is the rendered HTML and part 1 is the attachment, with its
        // file name and bytes.
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        assertEquals("<p>Dear Bo, book SIZE is ready.</p>", parts.getBodyPart(0).getContent());
        assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        assertEquals("report", GreenMailUtil.getBody(parts.getBodyPart(1)));

        try {
            // An unknown profile id must throw; the check uses the error code of the
            // DataException.
            NotificationModel.sendNotification("no-such-profile", book, list(book), null, params);
            fail();
        } catch (DataException e) {
            assertEquals("070071", e.getErrorCode());
        }
    }

    @Test
    public void findsTheReferenceDocumentsOfTheShortForms() throws Exception {
        DynamicEntity profile = saveProfile("refDocs", "About ${refDocs[0].name}", false, false);
        DynamicEntity book = record("CodelistBook", "name", "COLOR", "domainId", "DEMO");

        // The two-argument form gets no reference list, yet the book is recorded as a reference
        // document with its entity name, and ${refDocs[0].name} renders as COLOR. With no
        // parameters the greeting falls back to 'all'.
        NotificationModel.sendNotification(profile.getId(), book);

        DynamicEntity notification = sentNotification("About COLOR");
        assertEquals("<p>Dear all, book COLOR is ready.</p>", notification.getString("content"));
        DynamicEntity refDoc = notification.getEntityCollection("notificationRefDocs").iterator().next();
        assertEquals(book.getId(), refDoc.getString("refDocId"));
        assertEquals("CodelistBook", refDoc.getString("refEntityName"));
    }

    @Test
    public void sendsByProfileNameToTheRecipientsGiven() throws Exception {
        saveProfile("byName", "Book ${reqDoc.name} by name", false, true);
        DynamicEntity book = record("CodelistBook", "name", "FIT");

        // Here the profile is looked up by its name, and the recipients arrive as ready
        // NotificationToUser and NotificationToEmail records.
        NotificationModel.sendNotification("byName", book, null,
                list(record("NotificationToUser", "userId", "user-demo")),
                list(record("NotificationToEmail", "emailAddr", "buyer@localhost", "emailType", "TO")), null, null);

        DynamicEntity notification = sentNotification("Book FIT by name");
        assertEquals(Collections.singleton("user-demo"), values(notification, "notificationToUsers", "userId"));
        assertEquals(Collections.singleton("TO"), values(notification, "notificationToEmails", "emailType"));
        assertEquals(Collections.singleton(Arrays.asList("user-demo", "Book FIT by name",
                "Dear all, book FIT is ready.")), popups());
    }

    @Test
    public void notifiesTheUserNamedByAFieldOfTheDocument() throws Exception {
        DynamicEntity eve = save("User", "loginId", "eve", "email", "eve@localhost", "domainId", "DEMO");
        // The image is saved under the new user's login so that its createUser names that user;
        // the session then goes back to demo.
        AuthenticationUtil.login("eve");
        DynamicEntity image = save("Image");
        AuthenticationUtil.login("demo");
        // docFields selects a FreeText whose content, "Image.createUser", names the document field
        // that holds the user to notify.
        DynamicEntity profile = record("NotificationProfile", "profileName", "docFields", "subject", "New image",
                "content", "<p>Saved</p>", "emailEnabled", true, "docFields",
                list(selection(save("FreeText", "content", "Image.createUser"))));
        DynamicEntityModel.saveEntity(profile);

        NotificationModel.sendNotification(profile.getId(), image);

        assertEquals(Collections.singleton(eve.getId()),
                values(sentNotification("New image"), "notificationToUsers", "userId"));
        // Polls for mail to the new user up to 100 times, 100 ms apart, about ten seconds; asking
        // by recipient leaves out the other tests' mails.
        for (int wait = 0; smtp.getReceivedMessagesForDomain("eve@localhost").length == 0; wait++) {
            assertTrue("mailed to eve", wait < 100);
            Thread.sleep(100);
        }
    }

    @Test
    public void notifiesTheAssigneesOfTheDocumentsCpmTasks() throws Exception {
        // Only taskAssignee is set, so the recipients have to come from the book's tasks.
        DynamicEntity profile = saveProfile("tasks", "Tasks of ${reqDoc.name}", false, false, "taskAssignee", true);
        DynamicEntity book = save("CodelistBook", "name", "TASKS");
        DynamicEntity task = record("CpmTask", "taskId", "T1", "cpmTaskAssignees",
                list(selection(DynamicEntityModel.getEntityHeaderById("User", "user-demo"))));
        // The CpmDoc links the task, assigned to demo, to the saved book through module, docId and
        // isLatest.
        save("CpmDoc", "module", "codelist", "docId", book.getId(), "isLatest", true, "cpmTasks", list(task));

        NotificationModel.sendNotification(profile.getId(), book, list(book), null, null);

        assertEquals(Collections.singleton("user-demo"),
                values(sentNotification("Tasks of TASKS"), "notificationToUsers", "userId"));
    }

    @Test
    public void notifiesTheNextApproversAndTheGroupMembersThatExist() throws Exception {
        DynamicEntity cal = save("User", "loginId", "cal", "domainId", "DEMO");
        DynamicEntity group = save("Group");
        save("GroupMember", "groupId", group.getId(), "memberId", "user-demo");
        // This member id belongs to no saved user, and it must not show up among the recipients.
        save("GroupMember", "groupId", group.getId(), "memberId", "user-deleted");
        // Two stages, and only the second has an approver, the new user; the notification is sent
        // for the first stage, so that approver is the next one.
        DynamicEntity approval = save("AprvProfile", "stages", list(record("AprvStage", "seq", 1L),
                record("AprvStage", "seq", 2L, "approvers",
                        list(record("AprvStageApprover", "assigneeType", 1L, "assigneeId", cal.getId())))));
        // The first stage in the collection has seq 1, as the subject "Stage 1 approved" looked up
        // below confirms.
        DynamicEntity stage = approval.getEntityCollection("stages").iterator().next();
        DynamicEntity profile = save("NotificationProfile", "profileName", "nextStage", "subject",
                "Stage ${reqDoc.seq} approved", "content", "<p>Next</p>", "toAplNextApprover", true,
                "groupRecipients", list(selection(group)));

        NotificationModel.sendNotification(profile.getId(), stage, list(stage), null, null);

        assertEquals(new TreeSet<String>(Arrays.asList("user-demo", cal.getId())),
                values(sentNotification("Stage 1 approved"), "notificationToUsers", "userId"));
    }

    @Test
    public void mailsTheNotifiedContactsOfTheDocumentWithoutParams() throws Exception {
        // The contact's types hold a Codelist with code NOTIFIED. With toContacts on, that
        // contact's address is expected among the e-mail recipients even though no parameters are
        // passed.
        DynamicEntity notified = selection(record("Codelist", "code", "NOTIFIED"));
        DynamicEntity vendor = record("Vendor", "vendorName", "ACME", "domainId", "DEMO", "vendorContacts",
                list(record("VendorContact", "email", "sales@localhost", "contactTypes", list(notified))));
        DynamicEntity profile = save("NotificationProfile", "profileName", "contacts", "subject",
                "Vendor ${reqDoc.vendorName}", "content", "<p>Updated</p>", "toContacts", true);

        NotificationModel.sendNotification(profile.getId(), vendor);

        assertEquals(Collections.singleton("sales@localhost"),
                values(sentNotification("Vendor ACME"), "notificationToEmails", "emailAddr"));
    }
}
