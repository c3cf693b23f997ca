/*
 * For each notification id in a command's payload, the code loads the Notification entity and,
 * when email is enabled, gathers recipients from linked users and from typed address rows. It then
 * builds one mail through a MailUtil instance, with every attachment that resolves to a stream,
 * and sends it. Addresses go into three sets (to, cc, bcc), so repeats within a set collapse, and
 * each set is joined with a comma before being handed to the mailer. A missing to-list, or any
 * failure while sending, is rethrown as a DataException with its own code, which stops the
 * remaining payload ids from being processed.
 */
package com.core.cbx.command.handler;

import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.MailUtil;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.util.MailUtilFactory;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class EmailNotificationHandler extends CommandHandlerImp {

    public static final String COMMAND_TYPE = "EMAILNOTIFICATION";
    /**
     * Joins each recipient set into one address string, so user addresses split on
     * ALLOWED_SEPARATOR_FOR_EMAIL are re-joined with commas only.
     */
    public static final String MAIL_ADDRESS_SEPARATOR = ",";

    // which separator in the string(split email addresses)
    private static final String ALLOWED_SEPARATOR_FOR_EMAIL = "[;, ]";
    private static final CNTLogger LOGGER = LogFactory.getLogger(EmailNotificationHandler.class);

    /**
     * Each payload entry is treated as a Notification id; ids that match no entity, and
     * notifications whose emailEnabled is not true (null counts as false), are skipped silently,
     * so a command can finish without sending anything.
     */
    @Override
    protected void processMessage(Command command, Map<String, Object> context) throws DataException {
        List<String> payLoads = command.getPayloads();

        // A null or empty payload list is rejected with an unchecked exception rather than treated
        // as nothing to do.
        if (CollectionUtils.isEmpty(payLoads)) {
            throw new IllegalArgumentException("must define payload list.");
        }

        for (String notificationId : payLoads) {
            DynamicEntity notification = DynamicEntityModel.findUniqueEntityBy("Notification",
                    "id", notificationId, true);
            if (notification != null) {
                // 1. READ CONFIGURATION
                boolean emailEnabled = BooleanUtils.toBoolean((Boolean) notification.get("emailEnabled"));

                if (emailEnabled) {
                    // ObjectUtils.toString turns a null subject or content into an empty string,
                    // so the mail is still sent with blank fields.
                    String subject = ObjectUtils.toString(notification.get("subject"));
                    String content = ObjectUtils.toString(notification.get("content"));

                    // The sets drop repeats, so an address reached both through a user and through
                    // a TO row appears once; HashSet keeps no order, so the joined addresses may
                    // not follow entry order.
                    Set<String> toSet = new HashSet<String>();
                    Set<String> ccSet = new HashSet<String>();
                    Set<String> bccSet = new HashSet<String>();

                    // 2. READ NOTIFICATION TO USER
                    List<DynamicEntity> toUsers = (List<DynamicEntity>) notification.get("notificationToUsers");
                    if (toUsers != null) {
                        for (DynamicEntity toUser : toUsers) {
                            // A null userId becomes an empty string before the lookup, and a user
                            // that is not found is skipped.
                            String userId = ObjectUtils.toString(toUser.get("userId"));
                            DynamicEntity user = DynamicEntityModel.getFullEntity("User", userId);

                            if (user != null) {
                                String email = ObjectUtils.toString(user.get("email"));
                                if (StringUtils.isNotBlank(email)) {
                                    // Parse the email address.
                                    String[] splittedAddr = StringUtils.split(email, ALLOWED_SEPARATOR_FOR_EMAIL);
                                    toSet.addAll(Arrays.asList(splittedAddr));
                                }
                            }
                        }
                    }

                    // 3. READ NOTIFICATION TO EMAIL
                    List<DynamicEntity> toEmails = (List<DynamicEntity>) notification.get("notificationToEmails");
                    if (toEmails != null) {
                        for (DynamicEntity toEmail : toEmails) {
                            String email = ObjectUtils.toString(toEmail.get("emailAddr"));
                            String emailType = ObjectUtils.toString(toEmail.get("emailType"));

                            // Unlike user emails, address rows are not split; a row whose
                            // emailType is none of TO, CC or BCC (compared ignoring case) is
                            // dropped.
                            if (StringUtils.isNotBlank(email)) {
                                if ("TO".equalsIgnoreCase(emailType)) {
                                    toSet.add(email);
                                } else if ("CC".equalsIgnoreCase(emailType)) {
                                    ccSet.add(email);
                                } else if ("BCC".equalsIgnoreCase(emailType)) {
                                    bccSet.add(email);
                                }
                            }
                        }
                    }

                    // 4. JOINT ADDRESS
                    String toAddress = StringUtils.join(toSet, MAIL_ADDRESS_SEPARATOR);

                    // Only the to-list is required; cc and bcc may join to empty strings. Throwing
                    // here aborts the whole command, including payload ids not yet reached.
                    if (StringUtils.isBlank(toAddress)) {
                        LOGGER.error("01070060", "not found mail to address definition.");
                        throw new DataException("070060", "not found mail to address definition.");
                    }

                    String ccAddress = StringUtils.join(ccSet, MAIL_ADDRESS_SEPARATOR);
                    String bccAddress = StringUtils.join(bccSet, MAIL_ADDRESS_SEPARATOR);

                    // 5. SEND EMAIL
                    try {
                        MailUtil mailUtil = MailUtilFactory.getMailUtilInstance();

                        mailUtil.setSubject(subject);
                        mailUtil.setContent(content);
                        mailUtil.setToAddress(toAddress);
                        mailUtil.setCcAddress(ccAddress);
                        mailUtil.setBccAddress(bccAddress);
                        LOGGER.info("SUBJECT: " + subject);
                        LOGGER.info("TO: " + toAddress);
                        LOGGER.info("CC: " + ccAddress);
                        LOGGER.info("BCC: " + bccAddress);

                        List<DynamicEntity> attachments = (List<DynamicEntity>) notification
                                .get("notificationAttachments");
                        if (attachments != null) {
                            // The storage protocol is read from system config for the
                            // authenticated user's domain and falls back to DB when blank; one
                            // FileManager then resolves every attachment of this notification.
                            String protocol = StringUtils.defaultIfBlank(SystemConfigManager.getInstance()
                                    .getConfigValue("protocol",
                                            AuthenticationUtil.getUser().getDomainId()),
                                    "DB");
                            FileManager fileManager = FileManagerFactory.getInstance().getFileManager(protocol);

                            for (DynamicEntity notificationAttachment : attachments) {
                                // Each link row carries the attachment entity itself under
                                // attachmentId; rows without one are skipped.
                                DynamicEntity attachment = (DynamicEntity) notificationAttachment.get("attachmentId");
                                if (attachment != null) {
                                    InputStream inputStream = null;
                                    try {
                                        inputStream = fileManager.resolveFile(ObjectUtils.toString(attachment
                                                .get("filePath")));
                                        String fileName = ObjectUtils.toString(attachment.get("fileName"));
                                        // A file path that resolves to no stream is skipped
                                        // without error, so the mail can carry fewer attachments
                                        // than are linked.
                                        if (inputStream != null) {
                                            mailUtil.addAttachment(inputStream, null, fileName);
                                        }
                                    } finally {
                                        // Runs whether or not the attachment was added;
                                        // closeQuietly ignores a null stream and any close error.
                                        IOUtils.closeQuietly(inputStream);
                                    }
                                }
                            }
                        }

                        mailUtil.sendEmail();
                    } catch (DataException e) {
                        // Both catch blocks wrap the cause and propagate it; only the code
                        // differs, 070061 for a DataException and 070062 for anything else.
                        LOGGER.error("01070061", "EmailNotificationHandler - send email error.", e);
                        throw new DataException("070061", "EmailNotificationHandler - send email error.", e);
                    } catch (Exception e) {
                        LOGGER.error("01070062", "EmailNotificationHandler - send email error(other exception).", e);
                        throw new DataException("070062",
                                "EmailNotificationHandler - send email error(other exception).", e);
                    }
                }
            }
        }
    }
}
