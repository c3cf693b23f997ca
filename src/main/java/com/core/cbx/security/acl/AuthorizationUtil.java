package com.core.cbx.security.acl;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.condition.ConditionService;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Decides when the access rules apply, and applies the action rules: an AccessObject record
 * (objectId, objectType, objectVersion) holds RuleAction records, each giving a role an access
 * right on an action, under an optional condition on the document. The roles of a user are the
 * MemberRole records of the user and of the user's groups (GroupMember records).
 */
public final class AuthorizationUtil {

    private AuthorizationUtil() {
    }

    /**
     * True in a backend process (system property cbx.backendProcess).
     */
    public static boolean isBackendProcess() {
        // True only for "true", "on" or "yes", in any case; unset gives false.
        return BooleanUtils.toBoolean(System.getProperty("cbx.backendProcess"));
    }

    /**
     * The rules are skipped in backend processes, for the system's temporary login and when nobody
     * is logged in.
     */
    public static boolean skipAuthorizationChecking() {
        return isBackendProcess() || AuthenticationUtil.isSystemTempLogin() || AuthenticationUtil.getUser() == null;
    }

    /**
     * The id of the access object; an AuthorizationException when there is none.
     */
    public static String getAccessObjId(String objectId, String objectType, int objectVersion)
            throws AuthorizationException {
        String accessObjectId;
        try {
            accessObjectId = findAccessObjectId(objectId, objectType, objectVersion);
        } catch (DataException e) {
            throw new AuthorizationException("012002", "Cannot read the access object " + objectId, e);
        }
        if (accessObjectId == null) {
            throw new AuthorizationException("012001", "No access object " + objectType + " " + objectId);
        }
        return accessObjectId;
    }

    /**
     * The id of the access object, or null.
     */
    public static String findAccessObjectId(String objectId, String objectType, int objectVersion)
            throws DataException {
        Criterion criterion = new Criterion("AccessObject");
        criterion.addRestriction(Restriction.eq("objectId", objectId));
        criterion.addRestriction(Restriction.eq("objectType", objectType));
        criterion.addRestriction(Restriction.eq("objectVersion", objectVersion));
        DynamicEntity accessObject = DynamicEntityModel.findUniqueBy(criterion, false);
        return accessObject == null ? null : accessObject.getId();
    }

    /**
     * The right of the current user on the action: denied when a rule whose condition the
     * document matches denies it, or when no such rule allows it.
     */
    public static AccessRight authorizeAction(DynamicEntity doc, String objectId, String objectType, String actionId)
            throws AuthorizationException {
        // Form access objects are versioned by the document's entity version; any other type, or
        // no document, uses version 1.
        int objectVersion = "form".equals(objectType) && doc != null ? doc.getEntityVersion() : 1;
        String accessObjectId = getAccessObjId(objectId, objectType, objectVersion);
        CntUser user = AuthenticationUtil.getUser();
        try {
            Criterion criterion = new Criterion("RuleAction");
            criterion.addRestriction(Restriction.eq("accessObjectId", accessObjectId));
            criterion.addRestriction(Restriction.eq("actionId", actionId));
            // Only the rules of the user's own roles and of the user's groups' roles.
            criterion.addRestriction(Restriction.in("roleId", getUserRoleIds(user).toArray()));
            AccessRight accessRight = AccessRight.ACTION_DENY;
            for (DynamicEntity rule : DynamicEntityModel.findEntities(criterion, false)) {
                String conditionId = rule.getString("conditionId");
                // A rule without conditionId applies to every document.
                if (StringUtils.isEmpty(conditionId)
                        || ConditionService.getInstance().loadConditionById(conditionId).isMatched(user, doc)) {
                    // Any applying rule other than ALLOW (1) denies at once, whatever the order of
                    // the rules; a missing accessRight reads as 0, a deny.
                    if (rule.getLong("accessRight", 0L) != AccessRight.ACTION_ALLOW.getLevel()) {
                        return AccessRight.ACTION_DENY;
                    }
                    accessRight = AccessRight.ACTION_ALLOW;
                }
            }
            // ALLOW only when some applying rule allows and none denies; no applying rule gives
            // ACTION_DENY.
            return accessRight;
        } catch (DataException e) {
            // Same code as a failed read of the access object.
            throw new AuthorizationException("012002", "Cannot read the rules of the action " + actionId, e);
        }
    }

    /**
     * The ids of the roles given to the user or to the user's groups.
     */
    public static List<String> getUserRoleIds(CntUser user) throws DataException {
        List<Object> memberIds = new ArrayList<Object>();
        // The user's own id counts as a member id, so roles given to the user directly count with
        // the roles of the groups; only the user's direct groups are followed.
        memberIds.add(user.getId());
        for (DynamicEntity groupMember : findBy("GroupMember", "memberId", user.getId())) {
            memberIds.add(groupMember.getString("groupId"));
        }
        List<String> roleIds = new ArrayList<String>();
        // The array is passed as the varargs array itself, so every member id is a value of the IN
        // restriction.
        for (DynamicEntity memberRole : findBy("MemberRole", "memberId", memberIds.toArray())) {
            roleIds.add(memberRole.getString("roleId"));
        }
        return roleIds;
    }

    private static List<DynamicEntity> findBy(String entityName, String fieldId, Object... values)
            throws DataException {
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(Restriction.in(fieldId, values));
        return DynamicEntityModel.findEntities(criterion, false);
    }
}
