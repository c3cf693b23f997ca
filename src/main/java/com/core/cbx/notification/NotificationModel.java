/*
 * Builds and stores a notification record from a notification profile, then queues an email
 * command for it and, when the profile asks for it, one instant popup command per recipient. The
 * main path loads the profile and renders its subject and content as FreeMarker templates over the
 * request document, the reference documents and the caller's parameters. It gathers recipient
 * users from approval stages, document contacts, task assignees, document fields, domains, groups
 * and single users. Users, extra addresses and attachments become children of one Notification
 * entity, which is saved before any command is sent so the command can carry its id.
 * Reference-document resolvers are found by naming convention through reflection and cached in a
 * shared static map.
 */
package com.core.cbx.notification;

import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.command.entity.Command;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.command.producer.NonTransactedCommandProducer;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.notification.resolver.RefDocResolver;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.UserUtil;
import com.core.cbx.security.user.CntUser;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public final class NotificationModel {

    /**
     * Appended to instant popup text once it has been cut to 50 characters.
     */
    private static final String MESSAGE_ELLIPSIS = "...";
    /**
     * Positional format for stored attachment paths: domain id, date, UUID, then the extension
     * (which includes its leading dot or is empty).
     */
    private static final String FILE_PATH_FORMAT = "%1$s/%2$s/%3$s%4$s";

    /**
     * Values of an approver's assigneeType: 1 names a single user id and 2 names a group id.
     * Approvers with any other type are skipped in resolveStageApprover.
     */
    private static final long ASSIGNEE_TYPE_USER = 1;
    private static final long ASSIGNEE_TYPE_GROUP = 2;

    /**
     * Cache of resolver instances keyed by "domain-entityName", shared by all threads. Once a key
     * is stored, later calls reuse the same instance, so a resolver must not hold per-call state.
     */
    private static final Map<String, RefDocResolver> REF_DOC_RESOLVERS = new ConcurrentHashMap<String, RefDocResolver>();

    /**
     * Building blocks of resolver class names. They are joined as
     * com.core.<domain>.notification.<module>.RefDocResolverImpl[Entity] or
     * com.core.<domain>.notification.resolver.RefDocResolverImpl[Entity].
     */
    private static final String PKG_COM_CORE = "com.core.";
    private static final String PKG_NOTIFICATION = "notification.";
    private static final String PKG_NOTIFICATION_RESOLVER = "notification.resolver.";
    private static final String PREFIX_CLASS_NAME = "RefDocResolverImpl";

    /**
     * Used as a set of separator characters by StringUtils.split, not as a regex, so each of '[',
     * ';', ',', ' ' and ']' splits addresses. Adjacent separators give no empty pieces.
     */
    private static final String SPLIT_STRING_FOR_EMAIL = "[;, ]";

    /**
     * Usernames take the form loginId@domainId; the last '@' separates the two parts.
     */
    private static final String SPLIT_STRING_FOR_USER_NAME = "@";

    /**
     * Prefix of a system config key; the request document's entity name is appended to find which
     * collection field holds its contacts.
     */
    private static final String SYSTEM_CONFIG_CONTACTS = "system.doc.contacts.";

    /**
     * A request document in the root domain "/" is mapped to "cbx", so the domain can form part of
     * a Java package name.
     */
    private static final String ROOT_DOMAIN = "/";

    private static final String ROOT_DOMAIN_INSTEAD = "cbx";

    /**
     * Keys of the FreeMarker data model and of the task query. FREEMARKER_QUERY_ID holds the name
     * of a stored query and is not a template key.
     */
    private static final String FREEMARKER_TEMPLATE_NAME = "strTemplate";

    private static final String FREEMARKER_REQ_DOC = "reqDoc";

    private static final String FREEMARKER_REF_DOCS = "refDocs";

    private static final String FREEMARKER_MODULE = "module";

    private static final String FREEMARKER_DOC_ID = "docId";

    private static final String FREEMARKER_QUERY_ID = "listCpmTaskByDocId";

    private static final String FREEMARKER_DOMAIN_ID = "domainId";

    /**
     * Suffix of the default contacts field, e.g. entity "Vendor" gives "vendorContacts".
     */
    private static final String CONTACTS = "Contacts";

    /**
     * A contact keeps its types under one of these two fields. checkHasNotified reads
     * contactTypeId when that key is present and contactTypes otherwise.
     */
    private static final String CONTACT_TYPE_ID = "contactTypeId";

    private static final String CONTACT_TYPES = "contactTypes";

    /**
     * Contact-type code that marks a contact as one to be notified.
     */
    private static final String NOTIFIED = "NOTIFIED";

    private static final String EMAIL = "email";

    private static final CNTLogger LOGGER = LogFactory.getLogger(NotificationModel.class);

    /**
     * Private constructor because this is a util class.
     */
    private NotificationModel() {

    }

    /**
     * Kept for old callers. Delegates unchanged to sendNotification with the currently
     * authenticated user.
     */
    @Deprecated
    public static void sendInstantNotification(String profileId, DynamicEntity reqDoc, List<DynamicEntity> refDocs,
            Map<String, byte[]> attachments, Map<String, Object> params) throws DataException {
        // AuthenticationUtil.getUser() must return a user here; the target method dereferences it
        // for the login and domain of the command.
        sendNotification(profileId, reqDoc, refDocs, attachments, params, AuthenticationUtil.getUser());
    }

    /**
     * Kept for old callers; identical to sendNotification with an explicit user.
     */
    @Deprecated
    public static void sendInstantNotification(String profileId, DynamicEntity reqDoc, List<DynamicEntity> refDocs,
            Map<String, byte[]> attachments, Map<String, Object> params, CntUser user) throws DataException {
        sendNotification(profileId, reqDoc, refDocs, attachments, params, user);
    }

    /**
     * To send the email notification to the corresponding users/domains/groups.
     *
     * @param profileId
     *            the profile id
     * @param reqDoc
     *            the request document
     * @param refDocs
     *            the reference document
     * @param attachments
     *            the attachments
     * @param params
     *            the parameters
     * @throws DataException
     *             the data exception
     */
    public static void sendNotification(String profileId, DynamicEntity reqDoc, List<DynamicEntity> refDocs,
            Map<String, byte[]> attachments, Map<String, Object> params) throws DataException {
        // Binds the command's sender to whoever is authenticated on this thread.
        sendNotification(profileId, reqDoc, refDocs, attachments, params, AuthenticationUtil.getUser());
    }

    /**
     * To send the email notification to the corresponding users/domains/groups.
     *
     * @param profileId
     *            the profile id
     * @param reqDoc
     *            the request document
     * @param refDocs
     *            the reference document
     * @param attachments
     *            the attachments
     * @param params
     *            the parameters
     * @param user
     *            the logged in user
     * @throws DataException
     *             the data exception
     */
    public static void sendNotification(String profileId, DynamicEntity reqDoc, List<DynamicEntity> refDocs,
            Map<String, byte[]> attachments, Map<String, Object> params, CntUser user) throws DataException {

        // Only null or "" is rejected here. A blank-but-whitespace id passes on to the entity
        // lookup.
        if (StringUtils.isEmpty(profileId)) {
            throw new IllegalArgumentException("profile id should not be blank.");
        }

        // Looked up by primary id, unlike the list-based overload, which finds its profile by
        // profileName.
        DynamicEntity notificationProfile = DynamicEntityModel.getFullEntity("NotificationProfile", profileId);

        if (notificationProfile == null) {
            throw new DataException("070071", "Notification -- can't found notification profile entity.");
        }

        // A missing subject or content becomes "" through ObjectUtils.toString, and an empty
        // template renders to "".
        String subjectTemplate = ObjectUtils.toString(notificationProfile.get("subject"));
        String subject = resolveText(subjectTemplate, reqDoc, refDocs, params);
        String contentTemplate = ObjectUtils.toString(notificationProfile.get("content"));
        String content = resolveText(contentTemplate, reqDoc, refDocs, params);

        // A null flag counts as false for each of these toBoolean calls.
        boolean toAplRequester = BooleanUtils.toBoolean((Boolean) notificationProfile.get("toAplRequester"));
        boolean toAplCurrentApprover = BooleanUtils.toBoolean((Boolean) notificationProfile.get("toAplCurrentApprover"));
        boolean toAplNextApprover = BooleanUtils.toBoolean((Boolean) notificationProfile.get("toAplNextApprover"));

        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
        if (reqDoc != null) {
            // Approval requester and approver recipients apply only when the request document is
            // itself an approval stage.
            if ("AprvStage".equals(reqDoc.getEntityName())) {
                if (toAplRequester) {
                    userList.addAll(resolveApprovalRequester(reqDoc));
                }
                if (toAplCurrentApprover) {
                    userList.addAll(resolveApprovalCurrentApprover(reqDoc));
                }
                if (toAplNextApprover) {
                    userList.addAll(resolveApprovalNextApprover(reqDoc));
                }
            }
            // Contact resolution runs before resolveToEmails below because, when the inbox is off,
            // it appends contact addresses to params' "toEmail". Moving it after that call would
            // drop those addresses.
            Boolean toContacts = notificationProfile.getBoolean("toContacts");
            if (BooleanUtils.isTrue(toContacts)) {
                // A fresh map is created so resolveContactEmail has somewhere to write. It
                // replaces the local reference only, so the caller's null stays null on their
                // side.
                if (params == null) {
                    params = new HashMap<String, Object>();
                }
                resolveContacts(notificationProfile, reqDoc, userList, params);
            }
        }

        // resolveCpmTasks returns an empty list rather than null, and it is empty unless the
        // profile's taskAssignee flag is set.
        List<DynamicEntity> cpmTasks = resolveCpmTasks(notificationProfile, reqDoc);
        if (cpmTasks != null) {
            for (DynamicEntity cpmTask : cpmTasks) {
                userList.addAll(resolveTaskAssignee(cpmTask));
            }
        }
        // These four sources do not depend on the request document's type; only
        // resolveDocBuiltInUser needs reqDoc to be non-null.
        userList.addAll(resolveDocBuiltInUser(notificationProfile, reqDoc));
        userList.addAll(resolveDomainUser(notificationProfile));
        userList.addAll(resolveGroupUser(notificationProfile));
        userList.addAll(resolveSingleUser(notificationProfile));

        // The set collapses repeated entries from the different sources by DynamicEntity equality,
        // so a user reached through both a group and a single pick is notified once when the two
        // entries are equal.
        Set<DynamicEntity> userSet = new HashSet<DynamicEntity>(userList);

        String priority = ObjectUtils.toString(notificationProfile.get("priority"));
        boolean inboxEnabled = BooleanUtils.toBoolean((Boolean) notificationProfile.get("inboxEnabled"));
        boolean emailEnabled = BooleanUtils.toBoolean((Boolean) notificationProfile.get("emailEnabled"));
        boolean showInstantPopup = BooleanUtils.toBoolean((Boolean) notificationProfile.get("instantPopupEnabled"));

        // The children built below (ref docs, users, emails, attachments) are stored on this
        // entity. Each gets the same domain ids from params, but attachments were already saved on
        // their own.
        DynamicEntity notification = DynamicEntityModel.createDynamicEntity("Notification");
        notification.putValue("priority", priority);
        if (reqDoc != null) {
            notification.putValue("reqDocId", reqDoc.getId());
            notification.putValue("reqEntityName", reqDoc.getEntityName());
        }

        notification.putValue("inboxEnabled", inboxEnabled);
        notification.putValue("emailEnabled", emailEnabled);
        notification.putValue("sentOn", DateTime.now());
        notification.putValue("subject", subject);
        notification.putValue("content", content);
        // Reference documents are recorded by id, entity name and reference number only.
        notification.putValue("notificationRefDocs", resolveRefDocs(refDocs, params));

        List<DynamicEntity> notificationToUsers = resolveToUsers(userSet, params);
        notification.putValue("notificationToUsers", notificationToUsers);
        // Addresses come from the profile overload (not shown) plus "toEmail", "ccEmail" and
        // "bccEmail" in params, including any contact addresses added above.
        notification.putValue("notificationToEmails", resolveToEmails(notificationProfile, params));
        notification.putValue("notificationAttachments", resolveAttachments(attachments, params));

        // Applied after the children so that, when params holds a domainId or hubDomainId, the
        // parent is stamped too. Without params the entity keeps whatever defaults it has.
        setDomainIdAndHubDomainId(notification, params);

        // Will be automatically insert all notification data into DB here
        DynamicEntityModel.saveEntity(notification);

        // The command carries the saved notification id both as reference and as its single
        // payload. It is sent only after saveEntity has returned, so a consumer can load the
        // record.
        Command command = new Command();
        command.setCommandType("EMAILNOTIFICATION");
        command.setLoginId(user.getUsername());
        command.setReference(notification.getId());
        command.setDomainId(user.getDomainId());

        List<String> payloads = new ArrayList<String>();
        payloads.add(notification.getId());
        command.setPayloads(payloads);

        CommandProducer.getInstance().send(command);

        // Popups go to the users resolved above, not to the email-only addresses, and they reuse
        // the rendered subject and content.
        if (showInstantPopup) {
            sendInstantNotificationCommand(user.getUsername(), notificationToUsers, subject, content);
        }
    }

    /**
     * Copies only non-null values, so a missing key leaves any value already set on the entity in
     * place. A null params map is a no-op.
     */
    private static void setDomainIdAndHubDomainId(DynamicEntity entity, Map<String, Object> params) {
        if (params == null) {
            return;
        }
        Object domainId = params.get("domainId");
        Object hubDomainId = params.get("hubDomainId");
        if (domainId != null) {
            entity.putValue("domainId", domainId);
        }
        if (hubDomainId != null) {
            entity.putValue("hubDomainId", hubDomainId);
        }
    }

    /**
     * Gathers profile addresses first, then parameter addresses, and stamps every resulting entity
     * with the parameter domain ids.
     */
    private static List<DynamicEntity> resolveToEmails(DynamicEntity notificationProfile, Map<String, Object> params)
            throws DataException {
        List<DynamicEntity> toEmailList = new ArrayList<DynamicEntity>();
        toEmailList.addAll(resolveToEmails(notificationProfile));
        toEmailList.addAll(resolveToEmails(params));
        for (DynamicEntity toEmail : toEmailList) {
            setDomainIdAndHubDomainId(toEmail, params);
        }
        return toEmailList;
    }

    /**
     * Each of the three parameter values may hold several addresses separated by ';', ',', ' ' or
     * brackets. A missing key becomes "", which splits to no entries.
     */
    private static List<DynamicEntity> resolveToEmails(Map<String, Object> params) throws DataException {
        List<DynamicEntity> toEmailList = new ArrayList<DynamicEntity>();
        if (params != null) {
            String toEmail = ObjectUtils.toString(params.get("toEmail"));
            String ccEmail = ObjectUtils.toString(params.get("ccEmail"));
            String bccEmail = ObjectUtils.toString(params.get("bccEmail"));

            // Example: "a;b, c" splits to ["a", "b", "c"]. The repeated separators between b and c
            // yield no empty entry.
            String[] toEmailArry = StringUtils.split(toEmail, SPLIT_STRING_FOR_EMAIL);
            String[] ccEmailArry = StringUtils.split(ccEmail, SPLIT_STRING_FOR_EMAIL);
            String[] bccEmailArry = StringUtils.split(bccEmail, SPLIT_STRING_FOR_EMAIL);
            toEmailList.addAll(resolveToEmails(toEmailArry, "TO"));
            toEmailList.addAll(resolveToEmails(ccEmailArry, "CC"));
            toEmailList.addAll(resolveToEmails(bccEmailArry, "BCC"));
        }
        return toEmailList;
    }

    /**
     * Addresses are de-duplicated within one type only. The same address given as both TO and CC
     * yields two entities, and because a HashSet is used, their order follows hash order, not
     * input order.
     */
    private static List<DynamicEntity> resolveToEmails(String[] emailArry, String emailType) throws DataException {
        List<DynamicEntity> toEmailEntityList = new ArrayList<DynamicEntity>();
        if (emailArry != null) {
            Set<String> toEmailSet = new HashSet<String>(Arrays.asList(emailArry));
            for (String emailAddr : toEmailSet) {
                DynamicEntity notificationToEmail = DynamicEntityModel.createDynamicEntity("NotificationToEmail");
                notificationToEmail.putValue("emailAddr", emailAddr);
                // Every new recipient starts with emailSentStatus 0, presumably updated later by
                // whatever processes the EMAILNOTIFICATION command.
                notificationToEmail.putValue("emailSentStatus", 0L);
                notificationToEmail.putValue("emailType", emailType);
                toEmailEntityList.add(notificationToEmail);
            }
        }
        return toEmailEntityList;
    }

    /**
     * Produces one NotificationToUser per distinct user id. Ids from the resolved set come first,
     * then any ids from params "userRecipients" not already listed.
     */
    private static List<DynamicEntity> resolveToUsers(Set<DynamicEntity> userSet, Map<String, Object> params)
            throws DataException {
        List<DynamicEntity> toUserList = new ArrayList<DynamicEntity>();

        List<String> userIdList = new ArrayList<String>();
        if (userSet != null) {
            for (DynamicEntity user : userSet) {
                userIdList.add(user.getId());
            }
        }

        // The unchecked cast assumes "userRecipients" in params, when present, is a list of
        // entities; another type fails with ClassCastException while iterating.
        List<DynamicEntity> paramUserList = params != null ? (List<DynamicEntity>) params.get("userRecipients")
                : null;
        if (CollectionUtils.isNotEmpty(paramUserList)) {
            for (DynamicEntity paramUser : paramUserList) {
                String paramUserId = paramUser.getId();
                // List.contains makes this linear per lookup, which is only a concern for very
                // long recipient lists.
                if (!userIdList.contains(paramUserId)) {
                    userIdList.add(paramUserId);
                }
            }
        }

        for (String userId : userIdList) {
            DynamicEntity notificationToUser = DynamicEntityModel.createDynamicEntity("NotificationToUser");
            notificationToUser.putValue("userId", userId);
            notificationToUser.putValue("emailSentStatus", 0L);
            // New recipients start undeleted and unsent.
            notificationToUser.putValue("deleted", false);
            setDomainIdAndHubDomainId(notificationToUser, params);
            toUserList.add(notificationToUser);
        }
        return toUserList;
    }

    /**
     * Builds one NotificationRefDoc per reference document, copying id, entity name and reference
     * number. A null list gives an empty result.
     */
    private static List<DynamicEntity> resolveRefDocs(List<DynamicEntity> refDocs, Map<String, Object> params)
            throws DataException {
        List<DynamicEntity> refDocList = new ArrayList<DynamicEntity>();
        if (refDocs != null) {
            for (DynamicEntity refDoc : refDocs) {
                DynamicEntity notificationRefDoc = DynamicEntityModel.createDynamicEntity("NotificationRefDoc");
                notificationRefDoc.putValue("refDocId", refDoc.getId());
                notificationRefDoc.putValue("refEntityName", refDoc.getEntityName());
                notificationRefDoc.putValue("refDocRefNo", refDoc.getReference());
                setDomainIdAndHubDomainId(notificationRefDoc, params);
                refDocList.add(notificationRefDoc);
            }
        }
        return refDocList;
    }

    /**
     * For each entry, stores the bytes through the file manager for the configured protocol, saves
     * an Attachment record, and wraps it in a NotificationAttachment. The key is the original file
     * name and the value its content.
     */
    private static List<DynamicEntity> resolveAttachments(Map<String, byte[]> attachments, Map<String, Object> params)
            throws DataException {
        List<DynamicEntity> attachList = new ArrayList<DynamicEntity>();
        if (MapUtils.isNotEmpty(attachments)) {
            for (Map.Entry<String, byte[]> entry : attachments.entrySet()) {
                String fileName = entry.getKey();
                byte[] data = entry.getValue();
                // The protocol is read per domain of the logged-in user and falls back to "DB"
                // when the config value is blank. It is looked up again for each file in the same
                // call.
                String protocol = StringUtils
                        .defaultIfBlank(
                                SystemConfigManager.getInstance().getConfigValue("protocol",
                                        AuthenticationUtil.getUser().getDomainId()), "DB");
                FileManager filemanager = FileManagerFactory.getInstance().getFileManager(protocol);

                // The stored path does not contain the original name, only its extension, so the
                // name is kept separately in fileName and attachmentName.
                String filePath = constructFilePath(fileName);
                filemanager.saveFile(filePath, new ByteArrayInputStream(data));

                // Create Attachment here
                DynamicEntity attachment = DynamicEntityModel.createDynamicEntity("Attachment");
                attachment.put("filePath", filePath);
                attachment.put("fileName", fileName);
                // Stored as a readable string, e.g. 2048 bytes becomes "2 KB".
                attachment.put("fileSize", FileUtils.byteCountToDisplaySize(data.length));
                attachment.put("thumbnail", false);
                attachment.put("antiVirius", false);
                // Each attachment here starts at version 1 with thumbnail and virus-check flags
                // off.
                attachment.put("version", 1);
                attachment.put("protocol", protocol);
                attachment.put("createdOn", DateTime.now());
                attachment.put("createUser", AuthenticationUtil.getUser().getUsername());
                setDomainIdAndHubDomainId(attachment, params);
                // A referenced record is not saved with the record that refers to it.
                DynamicEntityModel.saveEntity(attachment);

                DynamicEntity notificationAttachment = DynamicEntityModel.createDynamicEntity("NotificationAttachment");
                notificationAttachment.putValue("attachmentName", fileName);
                // The saved Attachment entity itself, not an ID, is set as the reference.
                notificationAttachment.putValue("attachmentId", attachment);
                setDomainIdAndHubDomainId(notificationAttachment, params);

                attachList.add(notificationAttachment);
            }
        }
        return attachList;
    }

    /**
     * To send the email notification to the corresponding users/domains/groups.
     *
     * @param profileId
     *            the profile id
     * @param reqDoc
     *            the request document
     * @param params
     *            the parameters
     * @throws DataException
     *             the data exception
     */
    public static void sendNotification(String profileId, DynamicEntity reqDoc, Map<String, Object> params)
            throws DataException {
        // Reference documents come from the resolver class found for the request document's domain
        // and entity. A null reqDoc gives an empty list.
        List<DynamicEntity> refDocs = resolveRefDocuments(reqDoc);
        sendNotification(profileId, reqDoc, refDocs, null, params);
    }

    /**
     * To send the email notification to the corresponding users/domains/groups.
     *
     * @param profileId
     *            the profile id
     * @param reqDoc
     *            the request document
     * @param params
     *            the parameters
     * @throws DataException
     *             the data exception
     */
    @Deprecated
    public static void sendInstantNotification(String profileId, DynamicEntity reqDoc, Map<String, Object> params)
            throws DataException {
        // Same as the three-argument sendNotification, routed through the deprecated overloads,
        // which end in the same method.
        List<DynamicEntity> refDocs = resolveRefDocuments(reqDoc);
        sendInstantNotification(profileId, reqDoc, refDocs, null, params);
    }

    /**
     * To send the email notification to the corresponding users/domains/groups.
     *
     * @param profileId
     *            the profile id
     * @param reqDoc
     *            the request document
     * @throws DataException
     *             the data exception
     */
    public static void sendNotification(String profileId, DynamicEntity reqDoc) throws DataException {
        // The cast picks the (String, DynamicEntity, Map) overload over the others with three
        // parameters.
        sendNotification(profileId, reqDoc, (Map<String, Object>) null);
    }

    /**
     * Send instant notification.
     *
     * @param profileId
     *            the profile id
     * @param reqDoc
     *            the request document
     * @throws DataException
     *             the data exception
     */
    @Deprecated
    public static void sendInstantNotification(String profileId, DynamicEntity reqDoc) throws DataException {
        // The cast selects the three-argument overload that takes a parameter map.
        sendInstantNotification(profileId, reqDoc, (Map<String, Object>) null);
    }

    /**
     * To resolve freemarker text.
     *
     * @param source
     *            the source
     * @param reqDoc
     *            the request document
     * @param refDocs
     *            the reference document
     * @param params
     *            the parameters
     * @return the freemarker text.
     * @throws DataException
     *             the data exception
     */
    private static String resolveText(String source, DynamicEntity reqDoc, List<DynamicEntity> refDocs,
            Map<String, Object> params) throws DataException {
        // Renders the source as an inline FreeMarker template. The data model holds all params,
        // then "reqDoc" and "refDocs", which replace any param with the same key. A new
        // Configuration is built on every call.
        StringWriter writer = null;
        try {
            Configuration conf = new Configuration();
            Template template = new Template(FREEMARKER_TEMPLATE_NAME, new StringReader(source), conf);
            Map<String, Object> root = new HashMap<String, Object>();
            if (params != null) {
                root.putAll(params);
            }
            if (reqDoc != null) {
                root.put(FREEMARKER_REQ_DOC, reqDoc);
            }
            if (refDocs != null) {
                root.put(FREEMARKER_REF_DOCS, refDocs);
            }
            writer = new StringWriter();
            // A template referring to a value missing from the model throws TemplateException,
            // which surfaces as DataException 070065 and aborts the whole send.
            template.process(root, writer);
            return writer.toString();
        } catch (TemplateException e) {
            throw new DataException("070065", "Notification -- TemplateException at resolveText.", e);
        } catch (IOException e) {
            throw new DataException("070066", "Notification -- IOException at resolveText.", e);
        } finally {
            // Runs on success and on failure; closing a StringWriter releases nothing, so the
            // quiet close cannot lose output.
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * To resolve the users for APLNotification: requester.
     *
     * @param approvalStageEntity
     *            the approval stage entity
     * @return the list of users
     * @throws DataException
     *             the data exception
     */
    private static List<DynamicEntity> resolveApprovalRequester(DynamicEntity approvalStageEntity) throws DataException {
        // The requester is the createUser of the approval profile that owns this stage (the
        // stage's parentId). Any missing link is logged and yields an empty list rather than an
        // error.
        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();

        String profileId = approvalStageEntity.getString("parentId");
        DynamicEntity approvalProfile = DynamicEntityModel.getFullEntity("AprvProfile", profileId);
        if (approvalProfile == null) {
            LOGGER.info(String.format("Cannot find the approval requester: cannot find the approval profile with id = [%1$s]", profileId));
            return userList;
        }

        String createUser = approvalProfile.getString("createUser");
        if (StringUtils.isBlank(createUser)) {
            LOGGER.info(String.format("Cannot find the approval requester: createUser for approvalProfile [%1$s] is blank", approvalProfile.getId()));
            return userList;
        }

        // createUser is a username of the form loginId@domainId, not a record id.
        DynamicEntity user = loadUserEntityByUserName(createUser);
        if (user == null) {
            LOGGER.info(String.format("Cannot find the approval requester: cannot find the user with username [%1$s]", createUser));
            return userList;
        }

        userList.add(user);
        return userList;
    }

    /**
     * Load the UserEntity with username, NOT login ID.
     */
    private static DynamicEntity loadUserEntityByUserName(String userName) throws DataException {
        // Splits at the last '@', so "team@lead@dom" gives loginId "team@lead" and domainId "dom".
        // A name without '@', or null, returns null without a query.
        DynamicEntity userEntity = null;

        // username should have the pattern: loginId@domainId
        int splitIndex = StringUtils.lastIndexOf(userName, SPLIT_STRING_FOR_USER_NAME);
        if (splitIndex >= 0 && splitIndex <= userName.length()) {
            String loginId = userName.substring(0, splitIndex);
            String domainId = userName.substring(splitIndex + 1, userName.length());

            Criterion criterion = new Criterion("User");
            criterion.addRestriction(Restriction.eq("loginId", loginId));
            criterion.addRestriction(Restriction.eq("domainId", domainId));
            // Query for the single User matching both loginId and domainId.
            userEntity = DynamicEntityModel.findUniqueBy(criterion, false);
        }

        return userEntity;
    }

    /**
     * To resolve the users for APLNotification: current approver.
     *
     * @param approvalStageEntity
     *            the approval stage entity
     * @return the list of users
     * @throws DataException
     *             the data exception
     */
    private static List<DynamicEntity> resolveApprovalCurrentApprover(DynamicEntity approvalStageEntity)
            throws DataException {
        // Delegates to resolveStageApprover for this stage's own approvers; the copy into a new
        // list keeps the result separate from that call's list.
        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
        userList.addAll(resolveStageApprover(approvalStageEntity));
        return userList;
    }

    /**
     * Expands each approver of a stage: type 1 loads one user by id and type 2 loads a group and
     * all its members. Ids that no longer resolve are skipped silently.
     */
    private static List<DynamicEntity> resolveStageApprover(DynamicEntity approvalStageEntity) throws DataException {
        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
        Collection<DynamicEntity> approvers = approvalStageEntity.getEntityCollection("approvers");
        if (CollectionUtils.isEmpty(approvers)) {
            return userList;
        }
        for (DynamicEntity approver : approvers) {
            long assigneeType = approver.getLong("assigneeType");
            String assigneeId = approver.getString("assigneeId");
            if (ASSIGNEE_TYPE_USER == assigneeType) {
                DynamicEntity userEntity = DynamicEntityModel.findUniqueEntityBy("User", "id", assigneeId, false);
                if (userEntity != null) {
                    userList.add(userEntity);
                }
            } else if (ASSIGNEE_TYPE_GROUP == assigneeType) {
                DynamicEntity groupEntity = DynamicEntityModel.findUniqueEntityBy("Group", "id", assigneeId, false);
                if (groupEntity != null) {
                    userList.addAll(resolveUsersInGroup(groupEntity));
                }
            }
        }
        return userList;
    }

    /**
     * To resolve the users for APLNotification: next approver.
     *
     * @param approvalStageEntity
     *            the approval stage entity
     * @return the list of users
     * @throws DataException
     *             the data exception
     */
    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> resolveApprovalNextApprover(DynamicEntity approvalStageEntity)
            throws DataException {
        // Walks the later stages of the same approval in ascending seq and collects their
        // approvers up to and including the first mandatory stage. Example: current seq 2 and
        // later stages 3 (optional), 4 (mandatory), 5 gives the approvers of stages 3 and 4.
        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
        String approvalId = ObjectUtils.toString(approvalStageEntity.get("parentId"));
        // seq must be set on the stage; a null value fails here with a NullPointerException on
        // unboxing.
        long currSeq = (Long) approvalStageEntity.get("seq");
        Criterion criterion = new Criterion("AprvStage");
        criterion.addRestriction(Restriction.eq("parentId", approvalId));
        criterion.addRestriction(Restriction.gt("seq", currSeq));
        criterion.addOrder(Order.asc("seq"));
        List<DynamicEntity> stages = DynamicEntityModel.findEntities(criterion, true);

        boolean mandatory;
        if (stages != null) {
            for (DynamicEntity stage : stages) {
                userList.addAll(resolveStageApprover(stage));
                // A null mandatory flag counts as false, so the walk continues past such a stage.
                mandatory = BooleanUtils.isTrue(stage.getBoolean("mandatory"));
                if (mandatory) {
                    break;
                }
            }
        }
        return userList;
    }

    /**
     * To resolve the tasks for APLNotification.
     *
     * @param notificationProfile
     *            the notification profile entity
     * @param reqDoc
     *            the request document
     * @return the list of cpm tasks
     * @throws DataException
     *             the data exception
     */
    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> resolveCpmTasks(DynamicEntity notificationProfile, DynamicEntity reqDoc)
            throws DataException {
        // Returns tasks only when the profile's taskAssignee flag is true. A CpmTask request
        // document is used as-is; any other document looks up its tasks through the named query
        // with the entity's module, the document id and the user's current domain.
        Set<DynamicEntity> cpmTaskSet = new HashSet<DynamicEntity>();

        if (reqDoc != null && notificationProfile != null) {
            boolean taskAssignee = notificationProfile.getBoolean("taskAssignee", Boolean.FALSE);
            if (taskAssignee) {
                String entityName = reqDoc.getEntityName();
                String docId = reqDoc.getId();
                if ("CpmTask".equals(entityName)) {
                    cpmTaskSet.add(reqDoc);
                } else {
                    String module = EntityDefManager.getModuleCodeByEntityName(reqDoc.getEntityName());
                    String domainId = AuthenticationUtil.getUserCurrentDomainId();

                    Map<String, Object> queryParams = new HashMap<String, Object>();
                    queryParams.put(FREEMARKER_MODULE, module);
                    queryParams.put(FREEMARKER_DOC_ID, docId);
                    queryParams.put(FREEMARKER_DOMAIN_ID, domainId);

                    List<DynamicEntity> docCpmTasks = DynamicEntityModel.findByQuery(
                            FREEMARKER_QUERY_ID, queryParams);
                    if (docCpmTasks != null && docCpmTasks.size() > 0) {
                        // Replacing the set rather than adding to it is harmless here because the
                        // set is still empty at this point.
                        cpmTaskSet = new HashSet<DynamicEntity>(docCpmTasks);
                    }
                }
            }
        }

        return new ArrayList<DynamicEntity>(cpmTaskSet);
    }

    /**
     * To resolve the task assignees for APLNotification.
     *
     * @param cpmTaskEntity
     *            the cpm task Entity
     * @return the list of users
     * @throws DataException
     *             the data exception
     */
    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> resolveTaskAssignee(DynamicEntity cpmTaskEntity) throws DataException {
        // Resolves each entry of cpmTaskAssignees through its "ref" into users, whole groups or
        // whole domains. Entities other than CpmTask give no users.
        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
        String entityName = cpmTaskEntity.getEntityName();
        if ("CpmTask".equals(entityName)) {
            List<DynamicEntity> taskAssignees = (List<DynamicEntity>) cpmTaskEntity.get("cpmTaskAssignees");
            if (taskAssignees != null) {
                for (DynamicEntity selectionFieldEntity : taskAssignees) {
                    userList.addAll(resolveUserFromSelectionField(selectionFieldEntity));
                }
            }
        }
        return userList;
    }

    /**
     * Each docFields entry points at a FreeText whose content is a field path such as
     * "Order.buyer". The first segment names the entity and is skipped; the rest is followed from
     * reqDoc by resolveFieldPath.
     */
    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> resolveDocBuiltInUser(DynamicEntity notificationProfile, DynamicEntity reqDoc)
            throws DataException {
        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
        if (reqDoc != null) {
            List<DynamicEntity> docFields = (List<DynamicEntity>) notificationProfile.get("docFields");
            if (docFields != null) {
                for (DynamicEntity selectionField : docFields) {
                    DynamicEntity freeText = (DynamicEntity) selectionField.get("ref");
                    if (freeText != null && "FreeText".equals(freeText.getEntityName())) {
                        String fieldPath = ObjectUtils.toString(freeText.get("content"));
                        // '[', '.', ' ' and ']' all split the path, so "Order.items.owner" gives
                        // ["Order", "items", "owner"]. A path with one segment is ignored.
                        String[] fieldPathArry = StringUtils.split(fieldPath, "[. ]");
                        if (fieldPathArry != null && fieldPathArry.length > 1) {
                            // [0] is the entity name
                            userList.addAll(resolveFieldPath(reqDoc, fieldPathArry, 1, fieldPathArry[1]));
                        }
                    }
                }
            }
        }
        return userList;
    }

    /**
     * Follows fieldPathArry from idx and collects the users found at the end. Example for
     * ["Order","buyer","user"]: idx 1 reads buyer; an entity there recurses with idx 2 and "user",
     * and the value found there is turned into users. A blank fieldId makes the entity itself the
     * current value.
     */
    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> resolveFieldPath(DynamicEntity entity, String[] fieldPathArry, int idx,
            String fieldId) throws DataException {
        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();

        Object fieldObject = entity;
        if (StringUtils.isNotBlank(fieldId)) {
            fieldObject = entity.get(fieldId);
        }
        if (fieldObject == null) {
            // Do nothing
        } else {
            // A string counts only at the last segment. It is first read as a loginId@domainId
            // username, then as a user id.
            if (fieldObject instanceof String) {
                if (idx == fieldPathArry.length - 1) {
                    String fieldValue = ObjectUtils.toString(fieldObject);
                    if (StringUtils.isNotBlank(fieldValue)) {
                        // Note: First see if it's a user Name
                        DynamicEntity userEntity = loadUserEntityByUserName((String) fieldObject);
                        if (userEntity != null) {
                            userList.add(userEntity);
                        } else {
                            // see if it's a user ID
                            userEntity = DynamicEntityModel.findUniqueEntityBy("User", "id", fieldValue, false);
                            if (userEntity != null) {
                                userList.add(userEntity);
                            }
                        }
                    }
                }
            } else if (fieldObject instanceof DynamicEntity) {
                DynamicEntity entityValue = (DynamicEntity) fieldObject;
                if (idx == fieldPathArry.length - 1) {
                    String entityName = ObjectUtils.toString(entityValue.getEntityName());
                    if ("User".equals(entityName)) {
                        userList.add(entityValue);
                    } else if ("Group".equals(entityName)) {
                        userList.addAll(resolveUsersInGroup(entityValue));
                    } else if ("SelectionField".equals(entityName)) {
                        userList.addAll(resolveFieldPath(entityValue, fieldPathArry, idx, "ref"));
                    }
                } else {
                    userList.addAll(resolveFieldPath(entityValue, fieldPathArry, idx + 1, fieldPathArry[idx + 1]));
                }
            } else if (fieldObject instanceof Collection) {
                if (idx == fieldPathArry.length - 1) {
                    // Casts the collection to a list; a non-list collection here fails with
                    // ClassCastException.
                    List<DynamicEntity> childList = (List<DynamicEntity>) fieldObject;
                    if (CollectionUtils.isNotEmpty(childList)) {
                        for (DynamicEntity childEntity : childList) {
                            userList.addAll(resolveFieldPath(childEntity, fieldPathArry, idx, null));
                        }
                    }
                } else {
                    List<DynamicEntity> childList = (List<DynamicEntity>) fieldObject;
                    for (DynamicEntity childEntity : childList) {
                        userList.addAll(resolveFieldPath(childEntity, fieldPathArry, idx + 1, fieldPathArry[idx + 1]));
                    }
                }
            }
        }

        return userList;
    }

    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> resolveDomainUser(DynamicEntity notificationProfile) throws DataException {
        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
        if (notificationProfile != null) {
            List<DynamicEntity> domainRecipients = (List<DynamicEntity>) notificationProfile.get("domainRecipients");
            if (domainRecipients != null) {
                for (DynamicEntity selectionField : domainRecipients) {
                    DynamicEntity domainEntity = (DynamicEntity) selectionField.get("ref");
                    if (domainEntity != null && "Domain".equals(domainEntity.getEntityName())) {
                        userList.addAll(resolveUsersInDomain(domainEntity.getId()));
                    }
                }
            }
        }
        return userList;
    }

    /**
     * To resolve all the users in the domain.
     *
     * @param domainId
     *            the domain id
     * @return the list of users
     * @throws DataException
     *             the data exception
     */
    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> resolveUsersInDomain(String domainId) throws DataException {
        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
        if (StringUtils.isNotBlank(domainId)) {
            Criterion criterion = new Criterion("User");
            criterion.addRestriction(Restriction.eq("domainId", domainId));
            List<DynamicEntity> users = DynamicEntityModel.findEntities(criterion, false);
            if (users != null) {
                userList.addAll(users);
            }
        }

        return userList;
    }

    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> resolveGroupUser(DynamicEntity notificationProfile) throws DataException {
        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
        if (notificationProfile != null) {
            List<DynamicEntity> groupRecipients = (List<DynamicEntity>) notificationProfile.get("groupRecipients");
            if (groupRecipients != null) {
                for (DynamicEntity selectionField : groupRecipients) {
                    DynamicEntity groupEntity = (DynamicEntity) selectionField.get("ref");
                    if (groupEntity != null && "Group".equals(groupEntity.getEntityName())) {
                        userList.addAll(resolveUsersInGroup(groupEntity));
                    }
                }
            }
        }
        return userList;
    }

    /**
     * Member ids come from UserUtil and are loaded one query per id; ids with no User record are
     * dropped. A non-Group entity gives an empty list.
     */
    private static List<DynamicEntity> resolveUsersInGroup(DynamicEntity groupEntity) throws DataException {
        List<DynamicEntity> usersInGroup = new ArrayList<DynamicEntity>();
        if (groupEntity != null && StringUtils.equals(groupEntity.getEntityName(), "Group")) {
            List<String> userIds = UserUtil.findUserIdsByGroup(groupEntity.getId());
            for (String userId : userIds) {
                DynamicEntity userEntity = DynamicEntityModel.findUniqueEntityBy("User", "id", userId, false);
                if (userEntity != null) {
                    usersInGroup.add(userEntity);
                }
            }
        }

        return usersInGroup;
    }

    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> resolveSingleUser(DynamicEntity notificationProfile) throws DataException {
        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
        if (notificationProfile != null) {
            List<DynamicEntity> userRecipients = (List<DynamicEntity>) notificationProfile.get("userRecipients");
            if (userRecipients != null) {
                for (DynamicEntity selectionFieldEntity : userRecipients) {
                    userList.addAll(resolveUserFromSelectionField(selectionFieldEntity));
                }
            }
        }
        return userList;
    }

    /**
     * A selection field's "ref" is expanded by entity name: Domain gives all its users, Group its
     * members, User itself. Any other name gives nothing.
     */
    private static List<DynamicEntity> resolveUserFromSelectionField(DynamicEntity selectionFieldEntity)
            throws DataException {
        List<DynamicEntity> userList = new ArrayList<DynamicEntity>();
        if (selectionFieldEntity != null) {
            DynamicEntity refEntity = (DynamicEntity) selectionFieldEntity.get("ref");
            if (refEntity != null) {
                if ("Domain".equals(refEntity.getEntityName())) {
                    userList.addAll(resolveUsersInDomain(refEntity.getId()));
                } else if ("Group".equals(refEntity.getEntityName())) {
                    userList.addAll(resolveUsersInGroup(refEntity));
                } else if ("User".equals(refEntity.getEntityName())) {
                    userList.add(refEntity);
                }
            }
        }
        return userList;
    }

    /**
     * To resolve all the reference documents, return all proper entities list.
     *
     * @param reqDoc
     *            reqDoc
     * @return entityList a list of entities
     * @throws DataException
     *             the data exception
     */
    private static List<DynamicEntity> resolveRefDocuments(DynamicEntity reqDoc) throws DataException {
        // Finds or creates the resolver for the document's domain and entity, then asks it for the
        // reference documents. Example: domain "/" and entity "Order" give key "cbx-Order".
        List<DynamicEntity> entityList = new ArrayList<DynamicEntity>();
        if (reqDoc != null) {
            String domainId = ObjectUtils.toString(reqDoc.get("domainId"));
            domainId = ROOT_DOMAIN.equals(domainId) ? ROOT_DOMAIN_INSTEAD : domainId;
            String entityName = reqDoc.getEntityName();
            String mapKey = domainId + "-" + entityName;
            RefDocResolver refDocResolver;
            // containsKey followed by get is not atomic. Two threads missing the same key may each
            // create a resolver; the later put replaces the earlier one.
            if (REF_DOC_RESOLVERS.containsKey(mapKey)) {
                refDocResolver = REF_DOC_RESOLVERS.get(mapKey);
            } else {
                String moduleId = EntityDefManager.getModuleCodeByEntityName(entityName);
                Class<RefDocResolver> clazz = getClass(domainId, entityName, moduleId);
                if (clazz == null) {
                    // A missing resolver class is an error, so every entity sent through this path
                    // needs a resolver class for its domain or for "cbx".
                    throw new DataException("070068", "The action class cannot be found, " + mapKey);
                }
                try {
                    refDocResolver = clazz.newInstance();
                } catch (InstantiationException e) {
                    throw new DataException("070069", "Notification -- InstantiationException at resolveRefDocuments.");
                } catch (IllegalAccessException e) {
                    throw new DataException("070070", "Notification -- IllegalAccessException at resolveRefDocuments.");
                }
                REF_DOC_RESOLVERS.put(mapKey, refDocResolver);
            }

            entityList.addAll(refDocResolver.resolveReferenceDocuments(reqDoc));
        }
        return entityList;
    }

    /**
     * Tries four class names for the document's domain, then the same four for "cbx", and returns
     * the first that loads. When the domain already is "cbx" the second pass repeats the first;
     * null means no candidate loaded.
     */
    private static Class<RefDocResolver> getClass(String domainId, String entityName, String moduleId) {
        Class<RefDocResolver> clazz = null;
        String clazzStr = null;
        String[] clzDomainIds = { domainId, ROOT_DOMAIN_INSTEAD };
        for (String clzDomainId : clzDomainIds) {

            // 1. find resolver class by [domain].notification.[module].RefDocResolverImpl[entityName]
            clazzStr = getClazzStr(clzDomainId, moduleId, entityName);
            clazz = getClass(clazzStr);
            if (clazz != null) {
                LOGGER.debug("Running action using class: " + clazzStr);
                return clazz;
            }

            // 2. find resolver class by [domain].notification.[module].RefDocResolverImpl
            clazzStr = getClazzStrByModule(clzDomainId, moduleId);
            clazz = getClass(clazzStr);
            if (clazz != null) {
                LOGGER.debug("Running action using class: " + clazzStr);
                return clazz;
            }

            // 3. find resolver class by [domain].notification.resolver.RefDocResolverImpl[entityName]
            clazzStr = getClazzStrByEntityName(clzDomainId, entityName);
            clazz = getClass(clazzStr);
            if (clazz != null) {
                LOGGER.debug("Running action using class: " + clazzStr);
                return clazz;
            }

            // 4. find resolver class by [domain].notification.resolver.RefDocResolverImpl
            clazzStr = getClazzStr(clzDomainId);
            clazz = getClass(clazzStr);
            if (clazz != null) {
                LOGGER.debug("Running action using class: " + clazzStr);
                return clazz;
            }

        }
        return clazz;
    }

    private static String getClazzStr(String domainId) {
        return PKG_COM_CORE + domainId + "." + PKG_NOTIFICATION_RESOLVER + PREFIX_CLASS_NAME;
    }

    private static String getClazzStrByEntityName(String domainId, String entityName) {
        return PKG_COM_CORE + domainId + "." + PKG_NOTIFICATION_RESOLVER + PREFIX_CLASS_NAME + entityName;
    }

    private static String getClazzStrByModule(String domainId, String moduleId) {
        return PKG_COM_CORE + domainId + "." + PKG_NOTIFICATION + moduleId + "." + PREFIX_CLASS_NAME;
    }

    private static String getClazzStr(String domainId, String moduleId, String entityName) {
        return PKG_COM_CORE + domainId + "." + PKG_NOTIFICATION + moduleId + "." + PREFIX_CLASS_NAME + entityName;
    }

    @SuppressWarnings("unchecked")
    private static Class<RefDocResolver> getClass(String className) {
        if (StringUtils.isBlank(className)) {
            return null;
        } else {
            try {
                int idx = StringUtils.lastIndexOf(className, ".");
                String modifiedClazzName = StringUtils.lowerCase(StringUtils.substring(className, 0, idx))
                        + StringUtils.substring(className, idx);
                Class<RefDocResolver> clazz = ClassUtils.getClass(modifiedClazzName);
                return clazz;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * The domain in the path is that of the logged-in user, not the domainId from params.
     */
    private static String constructFilePath(String fileName) throws DataException {
        // The path is "<domain>/<date>/<uuid><extension>". The extension is taken from the last
        // dot in the file name, so "report.final.pdf" keeps ".pdf", and a name without a dot has
        // none. The UUID makes stored names unique even when file names repeat.
        int extensionIndex = StringUtils.lastIndexOf(fileName, '.');
        String filePath = String.format(FILE_PATH_FORMAT, AuthenticationUtil.getUser().getDomainId(), DateTime.now()
                .format("YYYYMMDD"), UUIDGenerator.getUUID(),
                extensionIndex < 0 ? "" : StringUtils.substring(fileName, extensionIndex));
        return filePath;
    }

    /**
     * To send all the notification configured in the profile.
     *
     * @param profileName
     *            the profile name
     * @param notificationToUsers
     *            the notification to users
     * @param notificationToEmails
     *            the notification to emails
     * @param notificationRefDocs
     *            the notification ref docs
     * @param notificationAttachments
     *            the notification attachments
     * @param params
     *            some extra parameter like freemarker.Map of dynamic parameters
     * @throws DataException
     *             the data exception
     */
    @Deprecated
    public static void sendInstantNotification(String profileName, DynamicEntity reqDoc,
            List<DynamicEntity> notificationRefDocs, List<DynamicEntity> notificationToUsers,
            List<DynamicEntity> notificationToEmails, List<DynamicEntity> notificationAttachments,
            Map<String, Object> params) throws DataException {
        // Same list-based behaviour as sendNotification; the flag only marks this name as old.
        sendNotification(profileName, reqDoc, notificationRefDocs, notificationToUsers, notificationToEmails,
                notificationAttachments, params);
    }

    /**
     * To send all the notification configured in the profile.
     *
     * @param profileName
     *            the profile name
     * @param notificationToUsers
     *            the notification to users
     * @param notificationToEmails
     *            the notification to emails
     * @param notificationRefDocs
     *            the notification ref docs
     * @param notificationAttachments
     *            the notification attachments
     * @param params
     *            some extra parameter like freemarker.Map of dynamic parameters
     * @throws DataException
     *             the data exception
     */
    public static void sendNotification(String profileName, DynamicEntity reqDoc,
            List<DynamicEntity> notificationRefDocs, List<DynamicEntity> notificationToUsers,
            List<DynamicEntity> notificationToEmails, List<DynamicEntity> notificationAttachments,
            Map<String, Object> params) throws DataException {
        // Unlike the id-based overload, this entry takes ready-built child lists and resolves no
        // recipients. It looks the profile up by profileName, sets no domain ids, and leaves the
        // command's domain unset.
        LOGGER.debug("Begin sendNotification=========================================");
        if (StringUtils.isEmpty(profileName)) {
            throw new IllegalArgumentException("profile name should not be blank.");
        }

        String subject, content;

        // Finds the profile by its profileName rather than its id.
        DynamicEntity notificationProfile = DynamicEntityModel.findUniqueEntityBy("NotificationProfile", "profileName",
                profileName, true);
        if (notificationProfile == null) {
            throw new DataException("070071", "Notification -- can't found notification profile entity.");
        } else {

            String subjectTemplate = ObjectUtils.toString(notificationProfile.get("subject"));
            subject = resolveText(subjectTemplate, reqDoc, notificationRefDocs, params);

            String contentTemplate = ObjectUtils.toString(notificationProfile.get("content"));
            content = resolveText(contentTemplate, reqDoc, notificationRefDocs, params);

            String priority = ObjectUtils.toString(notificationProfile.get("priority"));
            boolean inboxEnabled = BooleanUtils.toBoolean((Boolean) notificationProfile.get("inboxEnabled"));
            boolean emailEnabled = BooleanUtils.toBoolean((Boolean) notificationProfile.get("emailEnabled"));
            boolean showInstantPopup = BooleanUtils.toBoolean((Boolean) notificationProfile.get("instantPopupEnabled"));

            DynamicEntity notification = DynamicEntityModel.createDynamicEntity("Notification");
            notification.putValue("priority", priority);

            if (reqDoc != null) {
                notification.putValue("reqDocId", reqDoc.getId());
                notification.putValue("reqEntityName", reqDoc.getEntityName());
            }

            LOGGER.debug("inboxEnabled: " + inboxEnabled);
            LOGGER.debug("emailEnabled: " + emailEnabled);
            LOGGER.debug("time: " + DateTime.now());
            LOGGER.debug("subject: " + subject);
            LOGGER.debug("content: " + content);

            notification.putValue("inboxEnabled", inboxEnabled);
            notification.putValue("emailEnabled", emailEnabled);
            notification.putValue("sentOn", DateTime.now());
            notification.putValue("subject", subject);
            notification.putValue("content", content);
            // Lists are stored as given, so callers must already have built NotificationRefDoc,
            // NotificationToUser, NotificationToEmail and NotificationAttachment entities.
            notification.putValue("notificationRefDocs", notificationRefDocs);

            notification.putValue("notificationToUsers", notificationToUsers);
            notification.putValue("notificationToEmails", notificationToEmails);
            notification.putValue("notificationAttachments", notificationAttachments);

            // Will be automatically insert all notification data into DB here
            DynamicEntityModel.saveEntity(notification);

            // The sender is always the authenticated user here; there is no overload taking a
            // user.
            String loginId = AuthenticationUtil.getUser().getUsername();
            LOGGER.debug("notification: " + notification);

            Command command = new Command();
            command.setCommandType("EMAILNOTIFICATION");
            command.setLoginId(loginId);
            command.setReference(notification.getId());

            List<String> payloads = new ArrayList<String>();
            payloads.add(notification.getId());
            command.setPayloads(payloads);

            CommandProducer.getInstance().send(command);
            LOGGER.debug("End sendNotification=========================================");

            if (showInstantPopup) {
                // A null notificationToUsers list fails inside the popup loop, so callers enabling
                // popups must pass a list, even an empty one.
                sendInstantNotificationCommand(loginId, notificationToUsers, subject, content);
            }
        }
    }

	/**
	 * Strips anything shaped like a tag, cuts the text to 50 characters plus "...", and sends one
	 * non-transacted command per recipient. Payloads are, in order, the recipient user id, the
	 * full subject and the trimmed text.
	 */
	private static void sendInstantNotificationCommand(String userLoginId,
			List<DynamicEntity> notificationToUsers, String subject,
			String content) throws DataException {
		String trimmedContent = StringUtils.defaultIfEmpty(content, "");
		// Non-greedy match removes each "<...>" pair separately, so "<b>Hi</b> there" becomes "Hi
		// there". Entities such as &amp; are left as they are.
		trimmedContent = trimmedContent.replaceAll("\\<.*?>", "");
		// Example: an 80-character text becomes its first 50 characters plus "...", 53 in all; 50
		// or fewer characters pass unchanged.
		if (trimmedContent.length() > 50) {
		    trimmedContent = trimmedContent.substring(0, 50) + MESSAGE_ELLIPSIS;
		}

		for (DynamicEntity notificationToUser : notificationToUsers) {
		    Command instantNotificationCommand = new Command();
		    String recipientUserId = notificationToUser.getString("userId");
		    instantNotificationCommand.setCommandType("instantNotification");
		    instantNotificationCommand.setLoginId(userLoginId);
		    instantNotificationCommand.addPayload(recipientUserId);
		    instantNotificationCommand.addPayload(subject);
		    instantNotificationCommand.addPayload(trimmedContent);

		    // The non-transacted producer appears to send each popup command on its own, separate
		    // from the email command queued earlier.
		    NonTransactedCommandProducer.getInstance().send(instantNotificationCommand);
		}
	}

	/**
	 * Reads the request document's contacts and, for each one marked NOTIFIED with an email,
	 * either adds the matching user (inbox on) or appends the address to params' "toEmail" (inbox
	 * off).
	 */
	private static void resolveContacts(DynamicEntity notificationProfile, DynamicEntity reqDoc,
			List<DynamicEntity> userList, Map<String, Object> params)
			throws DataException {
		Boolean inboxEnabled = notificationProfile.getBoolean("inboxEnabled");
		// The contacts field can be named in system config per entity; without it the default name
		// is built from the entity name.
		String contactsField = SystemConfigManager.getInstance().getConfigValue(
		        SYSTEM_CONFIG_CONTACTS + reqDoc.getEntityName());
		if (StringUtils.isBlank(contactsField)) {
		    contactsField = StringUtils.uncapitalize(reqDoc.getEntityName()) + CONTACTS;
		}
		@SuppressWarnings("unchecked")
		List<DynamicEntity> contacts = (List<DynamicEntity>) reqDoc.getEntityCollection(contactsField);
		if (CollectionUtils.isNotEmpty(contacts)) {
		    for (DynamicEntity contact : contacts) {
		        if (contact != null) {
					boolean hasNotified = checkHasNotified(contact);
					if (hasNotified && StringUtils.isNotBlank(contact.getString(EMAIL))) {
					    // A null inbox flag counts as off, so the email-address branch is taken.
					    if (BooleanUtils.isTrue(inboxEnabled)) {
					        resolveContactUser(contact.getString(EMAIL), userList);
					    } else {
					        resolveContactEmail(contact.getString(EMAIL), params);
					    }
					}
				}
		    }
		}
	}

	/**
	 * params must not be null here. This path is reached whenever toContacts is set and the inbox
	 * is disabled, and it writes into the caller's map (a new one when the caller gave none).
	 */
	private static void resolveContactEmail(String email,
			Map<String, Object> params) {
		if (StringUtils.isBlank(email)) {
		    return;
		} else {
		    // Example: an existing value "A" plus address "B" becomes "A,B"; a missing or blank
		    // value becomes just "B". Repeats are not checked here, and are merged later only
		    // within the same address type.
		    StringBuilder toEmail = new StringBuilder(ObjectUtils.toString(params.get("toEmail")));
		    if (StringUtils.isBlank(toEmail.toString())) {
		        toEmail.append(email);
		    } else {
		        toEmail.append(",");
		        toEmail.append(email);
		    }

		    params.put("toEmail", toEmail.toString());
		}
	}

	private static void resolveContactUser(String email,
			List<DynamicEntity> userList) throws DataException {
		// The contact's email is matched against user login ids; no match is logged and skipped.
		DynamicEntity userEntity = UserUtil.getUserByLoginID(email);
		if (userEntity == null) {
		    LOGGER.info("NotificationModel.resolveContactUser(): Cann't find user by email address");
		} else {
		    userList.add(userEntity);
		}
	}

	/**
	 * True when any contact type's ref has code "NOTIFIED". Null types and refs are skipped, and
	 * an empty or missing list gives false.
	 */
	private static boolean checkHasNotified(DynamicEntity contact) {
		if (contact == null) {
			return false;
		}
		@SuppressWarnings("unchecked")
		List<DynamicEntity> contactTypes = new ArrayList<DynamicEntity>();
		// A contact holds its types under contactTypeId when that key exists, otherwise under
		// contactTypes.
		if (contact.containsKey(CONTACT_TYPE_ID)) {
		    contactTypes = (List<DynamicEntity>) contact.getEntityCollection(CONTACT_TYPE_ID);
		} else {
		    contactTypes = (List<DynamicEntity>) contact.getEntityCollection(CONTACT_TYPES);
		}
		if (CollectionUtils.isNotEmpty(contactTypes)) {
		    for (DynamicEntity contactType : contactTypes) {
		        if (contactType == null) {
		            continue;
		        } else {
		            DynamicEntity refEntity = contactType.getEntity("ref");
		            if (refEntity != null) {
		                String contactCode = refEntity.getString("code");
		                if (StringUtils.equals(contactCode, NOTIFIED)) {
		                    return true;
		                }
		            }
		        }
		    }
		}
		return false;
	}
}
