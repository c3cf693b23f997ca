package com.core.cbx.util;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.exception.AuthorizationException;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation of users: NaviModule records, each with its NaviEntry records ("entries").
 */
public final class NaviUtil {

    private NaviUtil() {
    }

    /**
     * The navigation modules of the user's domain and of the global domain "/", with their
     * entries. An unknown user has no navigation.
     */
    public static List<DynamicEntity> getUserNavigationList(String userId)
            throws DataException, AuthorizationException {
        DynamicEntity user = DynamicEntityModel.getEntityHeaderById("User", userId);
        if (user == null) {
            // An unknown id throws 012003 instead of returning an empty list.
            throw new AuthorizationException("012003", "No user " + userId);
        }
        // one load per domain: the entries of the records of one load are read in its first
        // record's domain
        List<DynamicEntity> modules = new ArrayList<DynamicEntity>();
        // The user's domain comes first, so its modules precede the global ones. A user of domain
        // "/" gets each global module twice.
        for (String domainId : new String[] {user.getDomainId(), "/"}) {
            Criterion criterion = new Criterion("NaviModule");
            criterion.addRestriction(Restriction.eq("domainId", domainId));
            modules.addAll(DynamicEntityModel.findEntities(criterion, true));
        }
        return modules;
    }
}
