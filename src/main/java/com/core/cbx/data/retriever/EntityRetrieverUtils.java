package com.core.cbx.data.retriever;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.security.DataSecurityUtil;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.acl.AuthorizationUtil;

import java.sql.Connection;
import java.util.List;

/**
 * Runs a criterion's query with the data access rules.
 */
public final class EntityRetrieverUtils {

    private EntityRetrieverUtils() {
    }

    /**
     * Child queries (InnerJoinCriterion) carry their rules already, from the retriever that made
     * them; a plain criterion gets the default rule of its entity for this query only.
     */
    public static List<DynamicEntity> retrieveEntitiesWithAclApplied(Connection conn, Criterion criterion)
            throws DataException {
        Restriction acl = null;
        // No rule is added when authorization checking is skipped for this call.
        if (!(criterion instanceof InnerJoinCriterion) && !AuthorizationUtil.skipAuthorizationChecking()) {
            acl = DataSecurityUtil.getSystemDefaultRestriction(criterion.getEntityDef().getEntityName());
        }
        // A null acl is dropped by addRestriction.
        criterion.addRestriction(acl);
        try {
            return DaoFactory.getMapper(conn, DynamicEntityMapper.class).findEntitesByCriterion(criterion);
        } finally {
            criterion.getOrigRestrictions().remove(acl);
        }
    }
}
