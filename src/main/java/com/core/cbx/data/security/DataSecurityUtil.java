package com.core.cbx.data.security;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AuthorizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The data access rules.
 */
public final class DataSecurityUtil {
    /** The access right of a RuleUi record that hides the field. */
    private static final long UI_NO_ACCESS = 0L;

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
        // A user of the global domain gets "/" twice, which IN matches the same as once.
        return Restriction.in("domainId", domainId, "/");
    }

    /**
     * The fields hidden from the current user: the uiId (a path without the entity, such as
     * "lines.qty") of each RuleUi record with no access that the form of the entity (access object
     * "form" named by the uncapitalized entity name) gives one of the user's roles.
     */
    public static List<String> getDeniedFields(String entityName, int entityVersion) throws DataException {
        List<String> deniedFields = new ArrayList<String>();
        // Users exempt from authorization have no hidden fields.
        if (AuthorizationUtil.skipAuthorizationChecking()) {
            return deniedFields;
        }
        String accessObjectId = AuthorizationUtil.findAccessObjectId(StringUtils.uncapitalize(entityName), "form",
                entityVersion);
        // Without a form access object for this entity and version, nothing is hidden.
        if (accessObjectId != null) {
            Criterion criterion = new Criterion("RuleUi");
            criterion.addRestriction(Restriction.eq("accessObjectId", accessObjectId));
            criterion.addRestriction(Restriction.eq("accessRight", UI_NO_ACCESS));
            // A user with no roles gives an empty IN, which matches nothing, so no field is
            // hidden.
            criterion.addRestriction(Restriction.in("roleId",
                    AuthorizationUtil.getUserRoleIds(AuthenticationUtil.getUser()).toArray()));
            for (DynamicEntity rule : DynamicEntityModel.findEntities(criterion, false)) {
                // One entry per matching rule, so a field hidden through several roles appears
                // more than once.
                deniedFields.add(rule.getString("uiId"));
            }
        }
        return deniedFields;
    }
}
