package com.core.cbx.data.security;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

/**
 * The data access rules.
 */
public final class DataSecurityUtil {

    private DataSecurityUtil() {
    }

    /**
     * A user sees the records of the user's domain and of the global domain "/"; null when the
     * entity has no domain or nobody is logged in.
     */
    public static Restriction getSystemDefaultRestriction(String entityName) throws DataException {
        String domainId = AuthenticationUtil.getUserCurrentDomainId();
        if (domainId == null || !EntityDefManager.isFieldExists(entityName, "domainId")) {
            return null;
        }
        return Restriction.in("domainId", domainId, "/");
    }
}
