package com.core.cbx.security.acl;

import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.BooleanUtils;

/**
 * Decides when the data access rules apply.
 */
public final class AuthorizationUtil {

    private AuthorizationUtil() {
    }

    /**
     * True in a backend process (system property cbx.backendProcess).
     */
    public static boolean isBackendProcess() {
        return BooleanUtils.toBoolean(System.getProperty("cbx.backendProcess"));
    }

    /**
     * The rules are skipped in backend processes, for the system's temporary login and when nobody
     * is logged in.
     */
    public static boolean skipAuthorizationChecking() {
        return isBackendProcess() || AuthenticationUtil.isSystemTempLogin() || AuthenticationUtil.getUser() == null;
    }
}
