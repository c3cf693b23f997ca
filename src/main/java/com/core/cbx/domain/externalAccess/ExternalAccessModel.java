package com.core.cbx.domain.externalAccess;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.exception.DataException;

import org.apache.commons.lang.StringUtils;

/**
 * External access: external parties get spoke domains, which belong to the domain groups
 * (DomainGroup records, by access category) of the hub domain.
 */
public final class ExternalAccessModel {
    private static final CNTLogger LOGGER = LogFactory.getLogger(ExternalAccessModel.class);

    private ExternalAccessModel() {
    }

    /**
     * True when the domain belongs to a domain group (a DomainGroupMember record names it); false
     * also when that cannot be read.
     */
    public static boolean isExternalDomain(String domainId) {
        if (StringUtils.isBlank(domainId)) {
            return false;
        }
        try {
            return DynamicEntityModel.findUniqueEntityBy("DomainGroupMember", "memberDomainId", domainId, false) != null;
        } catch (DataException e) {
            LOGGER.error(e.getErrorCode(), "Cannot read the domain groups of " + domainId, e);
            return false;
        }
    }
}
