package com.core.cbx.domain.externalAccess;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.inheritance.InheritanceHelper;
import com.core.cbx.notification.NotificationModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * External access: external parties get spoke domains, which belong to the domain groups
 * (DomainGroup records, by access category) of the hub domain. An ExternalPartyDomain record ties
 * a party (a master record of the hub) to its spoke domain.
 */
public final class ExternalAccessModel {
    private static final CNTLogger LOGGER = LogFactory.getLogger(ExternalAccessModel.class);
    private static final String CONDITION_ALL = "ALL";
    private static final String ACTION_SAVE_DOC = "saveDoc";
    private static final String PROFILE_MASTER_ACCOUNT = "externalMasterAccount";
    private static final String PROFILE_REQUEST_RESULT = "externalAccessRequestResult";

    private ExternalAccessModel() {
    }

    /**
     * True when the domain belongs to a domain group (a DomainGroupMember record names it); false
     * also when that cannot be read.
     */
    public static boolean isExternalDomain(String domainId) {
        // A blank id gives false without reading anything.
        if (StringUtils.isBlank(domainId)) {
            return false;
        }
        try {
            // Only whether some member record names the domain counts; which group it is in is not
            // read.
            return DynamicEntityModel.findUniqueEntityBy("DomainGroupMember", "memberDomainId", domainId, false) != null;
        } catch (DataException e) {
            // A read failure is logged and then treated as not external, so callers cannot tell it
            // from a domain outside every group.
            LOGGER.error(e.getErrorCode(), "Cannot read the domain groups of " + domainId, e);
            return false;
        }
    }

    /**
     * Sets up and saves the spoke domain of the party: the domain (by the inheritance
     * "&lt;party&gt;ToDomain"), an ADMIN role and an ADMINISTRATORS group of the users made from the
     * party's contacts, a condition ALL, the form of the party's entity as access object whose
     * saveDoc the role may run, the user access rule, and the hub's codelists.
     */
    public static ExternalAccessDomain setupNewDomain(String accessCategory, DynamicEntity party) throws DataException {
        // The domain must come first: the role, group, users, condition and access object are all
        // made with its id.
        DynamicEntity domain = ExternalAccessDomainHelper.createDomain(accessCategory, party);
        ExternalAccessDomain externalAccessDomain = new ExternalAccessDomain(domain);
        DynamicEntity role = ExternalAccessDomainHelper.createRole(domain, ExternalAccessDomainHelper.ADMIN_ROLE_NAME);
        DynamicEntity group = ExternalAccessDomainHelper.createUserGroup(domain.getId(),
                ExternalAccessDomainHelper.ADMIN_GROUP_NAME);
        externalAccessDomain.getRoles().add(role);
        externalAccessDomain.getUserGroups().add(group);
        // Users are made from a copy of the party placed in the spoke domain, never from the party
        // itself, so the hub's record is left as it is.
        externalAccessDomain.getUsers().addAll(ExternalAccessDomainHelper.setupUsers(domain,
                copyMasterRecordForExternalDomain(party, domain.getId()), group, role));

        // The expression "true" makes ALL hold for every record.
        DynamicEntity condition = ExternalAccessDomainHelper.createCondition(domain, CONDITION_ALL, "true");
        externalAccessDomain.getConditions().add(condition);
        DynamicEntity accessObject = ExternalAccessDomainHelper.createAccessObject(domain, "form", party.getEntityName());
        ExternalAccessDomainHelper.newAcsObjConditionToAccessObject(accessObject, condition);
        ExternalAccessDomainHelper.newDataRuleToAccessObject(accessObject, group, condition);
        ExternalAccessDomainHelper.newActionsToAccessObject(accessObject, ACTION_SAVE_DOC);
        // This grants the role saveDoc on the access object under the condition ALL only; the map
        // resolves that name to the condition just made.
        externalAccessDomain.getRuleActions().addAll(ExternalAccessDomainHelper.newRuleActions(accessObject,
                ACTION_SAVE_DOC, role, Collections.singletonList(CONDITION_ALL), Collections.<String>emptyList(),
                Collections.singletonMap(CONDITION_ALL, condition)));
        externalAccessDomain.getAccessObjects().add(accessObject);
        externalAccessDomain.setUserAcsRule(ExternalAccessDomainHelper.createUserAcsRule(domain));

        // Everything above is saved together. Only then are the codelists copied from the party's
        // own domain into the new one.
        ExternalAccessDomainHelper.saveExternalAccessDomain(externalAccessDomain);
        ExternalAccessDomainHelper.cloneCodelist(party.getDomainId(), domain.getId());
        return externalAccessDomain;
    }

    /**
     * The spoke domain (a Domain record) of the party, or null.
     */
    public static DynamicEntity getExternalDomain(DynamicEntity party) throws DataException {
        DynamicEntity relation = DynamicEntityModel.findUniqueEntityBy("ExternalPartyDomain", "partyId", party.getId(),
                false);
        // Null when the party has no relation. Otherwise the spoke domain is looked up by the id
        // stored in the relation.
        return relation == null ? null
                : DynamicEntityModel.getEntityHeaderById("Domain", relation.getString("spokeDomainId"));
    }

    /**
     * Makes the domain a member of the domain group, unless it is one.
     */
    public static void addDomainToGroup(DynamicEntity domain, DynamicEntity domainGroup) throws DataException {
        Collection<DynamicEntity> members = domainGroup.getEntityCollection("domainGroupMembers");
        // A domain already in the group ends here, so the group is saved only when a member is
        // really added.
        for (DynamicEntity member : members) {
            if (StringUtils.equals(member.getString("memberDomainId"), domain.getId())) {
                return;
            }
        }
        DynamicEntity member = DynamicEntityModel.createDynamicEntity("DomainGroupMember");
        member.put("memberDomainId", domain.getId());
        members.add(member);
        DynamicEntityModel.saveEntity(domainGroup);
    }

    /**
     * Records, in the hub domain, that the spoke domain is the party's, unless that is recorded.
     */
    public static void registerPartyDomainRelationship(String hubDomainId, String spokeDomainId, DynamicEntity party)
            throws DataException {
        // The duplicate check is keyed by party and spoke domain; the hub domain is not part of
        // it.
        Criterion criterion = new Criterion("ExternalPartyDomain");
        criterion.addRestriction(Restriction.eq("partyId", party.getId()));
        criterion.addRestriction(Restriction.eq("spokeDomainId", spokeDomainId));
        if (DynamicEntityModel.findUniqueBy(criterion, false) == null) {
            DynamicEntity relation = DynamicEntityModel.createDynamicEntity("ExternalPartyDomain");
            // The relation lives in the hub domain, while it names the spoke domain.
            relation.setDomainId(hubDomainId);
            relation.put("partyId", party.getId());
            relation.put("spokeDomainId", spokeDomainId);
            DynamicEntityModel.saveEntity(relation);
        }
    }

    /**
     * A new copy of the master record, with its children, in the spoke domain (not saved).
     */
    public static DynamicEntity copyMasterRecordForExternalDomain(DynamicEntity master, String spokeDomainId)
            throws DataException {
        // The container is a throwaway list; only the copy is wanted, and nothing is saved here.
        DynamicEntity copy = InheritanceHelper.copyEntity(new ArrayList<DynamicEntity>(), master);
        copy.setDomainId(spokeDomainId);
        return copy;
    }

    /**
     * Tells the new users of a spoke domain, by the notification profile "externalMasterAccount",
     * that they may log in.
     */
    public static void sendMasterAccountNotification(DynamicEntity request, Collection<DynamicEntity> users)
            throws DataException {
        List<DynamicEntity> toUsers = new ArrayList<DynamicEntity>();
        for (DynamicEntity user : users) {
            DynamicEntity toUser = DynamicEntityModel.createDynamicEntity("NotificationToUser");
            toUser.put("userId", user.getId());
            toUsers.add(toUser);
        }
        // An empty user collection sends nothing.
        if (!toUsers.isEmpty()) {
            NotificationModel.sendNotification(PROFILE_MASTER_ACCOUNT, request, new ArrayList<DynamicEntity>(), toUsers,
                    new ArrayList<DynamicEntity>(), new ArrayList<DynamicEntity>(), null);
        }
    }

    /**
     * Mails the result of the request (approved or rejected) to the contacts of its party, by the
     * notification profile "externalAccessRequestResult"; the hub domain is the parameter
     * hubDomainId of the templates.
     */
    public static void sendRequestResultNotification(String hubDomainId, DynamicEntity request) throws DataException {
        SerializedEntity serializedParty = new SerializedEntity();
        // The party is read from the snapshot serialized on the request, not from the store, so
        // its contacts are as they were at request time.
        serializedParty.setSerializedContent(request.getByteArray("externalPartyObject"));
        DynamicEntity party = SerializationManager.deserialize(serializedParty);
        List<DynamicEntity> toEmails = new ArrayList<DynamicEntity>();
        for (DynamicEntity contact : party.getEntityCollection(
                ExternalAccessDomainHelper.resolveToContactFieldId(party.getEntityName()))) {
            DynamicEntity toEmail = DynamicEntityModel.createDynamicEntity("NotificationToEmail");
            toEmail.put("emailAddr", contact.getString("email"));
            toEmail.put("emailType", "TO");
            toEmails.add(toEmail);
        }
        // Unlike sendMasterAccountNotification, this is sent even when the party has no contacts.
        NotificationModel.sendNotification(PROFILE_REQUEST_RESULT, request, new ArrayList<DynamicEntity>(),
                new ArrayList<DynamicEntity>(), toEmails, new ArrayList<DynamicEntity>(),
                Collections.<String, Object>singletonMap("hubDomainId", hubDomainId));
    }

    /**
     * True when the master record takes up external access (its field adoptExternalAccess).
     */
    public static boolean isAdoptedExternalAccess(DynamicEntity master) {
        // A missing or null field counts as false.
        return Boolean.TRUE.equals(master.getBoolean("adoptExternalAccess"));
    }

    /**
     * The access category of a party entity: its name, uncapitalized ("vendor").
     */
    public static String resolveToAccessCategory(String entityName) {
        // For example, "Vendor" gives "vendor"; null stays null.
        return StringUtils.uncapitalize(entityName);
    }
}
