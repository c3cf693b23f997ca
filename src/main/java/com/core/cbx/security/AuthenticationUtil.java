package com.core.cbx.security;

import com.core.cbx.security.user.CntUser;

/**
 * The user logged in on the current thread; threads started by it inherit the login.
 */
public final class AuthenticationUtil {
    private static final InheritableThreadLocal<CntUser> USER = new InheritableThreadLocal<CntUser>();

    private AuthenticationUtil() {
    }

    public static CntUser getUser() {
        return USER.get();
    }

    /**
     * The domain of the current user, or null when nobody is logged in.
     */
    public static String getUserCurrentDomainId() {
        CntUser user = USER.get();
        return user == null ? null : user.getDomainId();
    }

    /**
     * The domain the current user works in: the user's own domain.
     */
    public static String getUserWorkingDomainId() {
        return getUserCurrentDomainId();
    }
}
