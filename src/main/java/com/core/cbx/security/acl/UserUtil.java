package com.core.cbx.security.acl;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Users by their login id, the members of groups (GroupMember records), and the passwords kept
 * (hex SHA-256 of "loginId:password").
 */
public final class UserUtil {

    private UserUtil() {
    }

    /**
     * The ids of the group's members; empty when it has none.
     */
    public static List<String> findUserIdsByGroup(String groupId) throws DataException {
        // A new list on each call; no members gives an empty list, never null.
        List<String> userIds = new ArrayList<String>();
        Criterion criterion = new Criterion("GroupMember");
        criterion.addRestriction(Restriction.eq("groupId", groupId));
        for (DynamicEntity member : DynamicEntityModel.findEntities(criterion, false)) {
            userIds.add(member.getString("memberId"));
        }
        return userIds;
    }

    public static boolean isGroupUser(String groupId, String userId) throws DataException {
        // Reads all the group's members on every call.
        return findUserIdsByGroup(groupId).contains(userId);
    }

    /**
     * The User record with the login id, or null.
     */
    public static DynamicEntity getUserByLoginID(String loginId) throws DataException {
        return DynamicEntityModel.findUniqueEntityBy("User", "loginId", loginId, false);
    }

    public static String encodePassword(String loginId, String password) {
        // The login id is hashed with the password, so the same password gives different hashes
        // for different users; changing a login id makes its stored hash stop matching. The result
        // is 64 lowercase hex characters.
        return DigestUtils.sha256Hex(loginId + ":" + password);
    }
}
