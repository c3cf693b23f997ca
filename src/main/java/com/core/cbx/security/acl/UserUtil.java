package com.core.cbx.security.acl;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.List;

/**
 * Users by their login id, and the members of groups (GroupMember records).
 */
public final class UserUtil {

    private UserUtil() {
    }

    /**
     * The ids of the group's members; empty when it has none.
     */
    public static List<String> findUserIdsByGroup(String groupId) throws DataException {
        List<String> userIds = new ArrayList<String>();
        Criterion criterion = new Criterion("GroupMember");
        criterion.addRestriction(Restriction.eq("groupId", groupId));
        for (DynamicEntity member : DynamicEntityModel.findEntities(criterion, false)) {
            userIds.add(member.getString("memberId"));
        }
        return userIds;
    }

    /**
     * The User record with the login id, or null.
     */
    public static DynamicEntity getUserByLoginID(String loginId) throws DataException {
        return DynamicEntityModel.findUniqueEntityBy("User", "loginId", loginId, false);
    }
}
