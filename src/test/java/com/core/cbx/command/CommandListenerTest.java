/*
 * Tests the command pipeline with a real SMTP server. start marks the process as back end, points
 * the mail config at a GreenMail server on a free port, and starts a listener that passes commands
 * of EmailNotificationHandler.COMMAND_TYPE to that handler. saveNotification builds a notification
 * with recipients and an attachment, and sendAndWait sends its command, then polls the CommandLog
 * until the listener has handled it. Further tests check that a transacted command is dropped when
 * its transaction rolls back, and that non-transacted commands wait until they are retrieved.
 */
package com.core.cbx.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.TestDatabase;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.command.consumer.NonTransactedCommandConsumer;
import com.core.cbx.command.entity.Command;
import com.core.cbx.command.handler.EmailNotificationHandler;
import com.core.cbx.command.listener.CommandMessageListener;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.command.producer.NonTransactedCommandProducer;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.jms.JmsFactory;
import com.core.cbx.transaction.TransactionManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.transaction.UserTransaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CommandListenerTest {
    private static GreenMail smtp;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the listener is started; NavigationActionsTest clears this property again.
        System.setProperty("cbx.backendProcess", "true");
        smtp = startSmtpServer();
        CommandQueueModel.startCommandMessageListener(
                new CommandMessageListener(new EmailNotificationHandler(), EmailNotificationHandler.COMMAND_TYPE));
    }

    @AfterClass
    public static void stop() throws Exception {
        JmsFactory.getInstance().close();
        smtp.stop();
    }

    /** An SMTP server that the mail config of the test database points at. */
    public static GreenMail startSmtpServer() throws Exception {
        // The database must be up before the SystemConfig row is changed below.
        TestDatabase.start();
        // A free port, which is then written into mail.smtp.port.
        int port = TestDatabase.freePort();
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        DynamicEntity config = DynamicEntityModel.findUniqueEntityBy("SystemConfig", "configKey", "mail.smtp.port", false);
        config.put("configValue", String.valueOf(port));
        DynamicEntityModel.saveEntity(config);
        // Reloads the configuration after the save so the new port is picked up.
        SystemConfigManager.getInstance().init();
        return greenMail;
    }

    /** A saved notification to the user (if any) and the given addresses, with one attachment. */
    public static DynamicEntity saveNotification(String subject, String userId, String... addressesAndTypes)
            throws Exception {
        // Stores the file content under files/<subject>, the path the attachment's filePath then
        // names; distinct subjects keep the files apart.
        FileManagerFactory.getInstance().getFileManager("DB")
                .saveFile("files/" + subject, new ByteArrayInputStream("report".getBytes(StandardCharsets.UTF_8)));
        DynamicEntity attachment = DynamicEntityModel.createDynamicEntity("Attachment");
        attachment.put("fileName", "report.txt");
        attachment.put("filePath", "files/" + subject);
        DynamicEntityModel.saveEntity(attachment);

        DynamicEntity notification = DynamicEntityModel.createDynamicEntity("Notification");
        notification.put("subject", subject);
        notification.put("content", "<p>Hello</p>");
        notification.put("emailEnabled", true);
        // With null, only the given addresses receive the notification.
        if (userId != null) {
            DynamicEntity toUser = DynamicEntityModel.createDynamicEntity("NotificationToUser");
            toUser.put("userId", userId);
            ((List<DynamicEntity>) notification.get("notificationToUsers")).add(toUser);
        }
        // Arguments come in address-and-type pairs such as "buyer@localhost", "TO", so an even
        // count is needed.
        for (int i = 0; i < addressesAndTypes.length; i += 2) {
            DynamicEntity toEmail = DynamicEntityModel.createDynamicEntity("NotificationToEmail");
            toEmail.put("emailAddr", addressesAndTypes[i]);
            toEmail.put("emailType", addressesAndTypes[i + 1]);
            ((List<DynamicEntity>) notification.get("notificationToEmails")).add(toEmail);
        }
        DynamicEntity notificationAttachment = DynamicEntityModel.createDynamicEntity("NotificationAttachment");
        // attachmentId receives the Attachment entity itself, not its id.
        notificationAttachment.put("attachmentId", attachment);
        ((List<DynamicEntity>) notification.get("notificationAttachments")).add(notificationAttachment);
        DynamicEntityModel.saveEntity(notification);
        return notification;
    }

    /** Sends EMAILNOTIFICATION for the notification and waits until its command log is done. */
    public static DynamicEntity sendAndWait(DynamicEntity notification) throws Exception {
        Command command = new Command();
        command.setCommandType(EmailNotificationHandler.COMMAND_TYPE);
        // The payload and the reference both carry the notification id, which is how the handler
        // finds the notification.
        command.setDomainId("DEMO");
        command.setReference(notification.getId());
        command.setPayloads(Collections.singletonList(notification.getId()));
        CommandProducer.getInstance().send(command);
        // 300 polls 100 ms apart give the listener about 30 seconds before the AssertionError.
        for (int i = 0; i < 300; i++) {
            DynamicEntity log = DynamicEntityModel.findUniqueEntityBy("CommandLog", "commandId", command.getId(), true);
            if (!"pending".equals(log.getString("status"))) {
                return log;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("command " + command.getId() + " not handled");
    }

    @Test
    public void mailsTheNotificationAndCompletesTheCommand() throws Exception {
        // user-demo and buyer receive it as TO, and boss as CC.
        DynamicEntity notification = saveNotification("Order shipped", "user-demo", "buyer@localhost", "TO",
                "boss@localhost", "CC");
        assertEquals("complete", sendAndWait(notification).getString("status"));

        // Waits for three received messages, one per recipient: demo, buyer and boss.
        assertTrue(smtp.waitForIncomingEmail(10000, 3));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Order shipped", mail.getSubject());
        // user-demo's address comes out as demo@localhost and is joined with the TO address;
        // comparing sets ignores their order.
        assertEquals(new HashSet<String>(Arrays.asList("demo@localhost", "buyer@localhost")),
                new HashSet<String>(Arrays.asList(InternetAddress.toString(mail.getRecipients(RecipientType.TO)).split(", "))));
        assertEquals("boss@localhost", InternetAddress.toString(mail.getRecipients(RecipientType.CC)));
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        // Part 0 holds the HTML content and part 1 the attachment with its file name.
        assertEquals("<p>Hello</p>", parts.getBodyPart(0).getContent());
        assertEquals("report.txt", parts.getBodyPart(1).getFileName());
    }

    @Test
    public void recordsTheErrorOfAFailedCommand() throws Exception {
        // Has no user and only a CC recipient. The command is expected to end in error, with code
        // 01070025 and a message containing 070060.
        DynamicEntity notification = saveNotification("Cc only", null, "boss@localhost", "CC");
        DynamicEntity log = sendAndWait(notification);
        assertEquals("error", log.getString("status"));
        DynamicEntity error = log.getEntityCollection("commandError").iterator().next();
        assertEquals("01070025", error.getString("errorCode"));
        assertTrue(error.getString("errorMessage").contains("070060"));
    }

    @Test
    public void sendsACommandOnlyWhenItsTransactionCommits() throws Exception {
        Command command = new Command();
        command.setCommandType(EmailNotificationHandler.COMMAND_TYPE);
        UserTransaction utx = TransactionManager.getUserTransaction();
        TransactionManager.begin(utx);
        CommandProducer.getInstance().send(command);
        // After the rollback, no CommandLog exists for the command.
        TransactionManager.rollback(utx);
        assertNull(DynamicEntityModel.findUniqueEntityBy("CommandLog", "commandId", command.getId(), false));
    }

    @Test
    public void keepsNonTransactedCommandsUntilRetrieved() throws Exception {
        for (String userId : new String[] {"u1", "u2"}) {
            Command command = new Command();
            command.setCommandType("instantNotification");
            command.setPayloads(Arrays.asList(userId, "title"));
            NonTransactedCommandProducer.getInstance().send(command);
        }
        // retrieveAll returns the commands in send order, u1 then u2, and removes them, so the
        // second call finds none.
        List<Command> commands = NonTransactedCommandConsumer.getInstance().retrieveAll("instantNotification");
        assertEquals(2, commands.size());
        assertEquals("u2", commands.get(1).getPayloads().get(0));
        assertTrue(NonTransactedCommandConsumer.getInstance().retrieveAll("instantNotification").isEmpty());
    }
}
