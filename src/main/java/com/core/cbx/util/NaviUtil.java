package com.core.cbx.util;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.exception.AuthorizationException;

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
            throw new AuthorizationException("012003", "No user " + userId);
        }
        Criterion criterion = new Criterion("NaviModule");
        criterion.addRestriction(Restriction.in("domainId", user.getDomainId(), "/"));
        return DynamicEntityModel.findEntities(criterion, true);
    }
}
