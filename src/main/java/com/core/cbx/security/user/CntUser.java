package com.core.cbx.security.user;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * The logged-in user: a User record's id, name (loginId@domainId, as records store their creator)
 * and domain.
 */
public class CntUser implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_LOCALE = "en_US";
    private final String id;
    private final String username;
    private final String domainId;

    public CntUser(String id, String username, String domainId) {
        this.id = id;
        this.username = username;
        this.domainId = domainId;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getDomainId() {
        return domainId;
    }

    /**
     * The User record of this login, or null when it cannot be read.
     */
    public DynamicEntity getUserEntity() {
        // Reads the record again on each call. A DataException is swallowed, so callers must
        // handle null.
        try {
            return DynamicEntityModel.getEntityHeaderById("User", id);
        } catch (DataException e) {
            return null;
        }
    }

    /**
     * The domain the user works in: the user's own domain.
     */
    public String getCurrentDomainId() {
        // Always the same value as getDomainId.
        return domainId;
    }

    /**
     * The name shown for the user: the login id.
     */
    public String getDisplayUsername() {
        // Takes the text before the last "@", so "jdoe@d1" gives "jdoe". A name without "@" comes
        // back whole.
        return StringUtils.substringBeforeLast(username, "@");
    }

    /**
     * The locale of the labels the user sees; the User record holds none, so the default one.
     */
    public String getCurrentLocale() {
        return DEFAULT_LOCALE;
    }
}
