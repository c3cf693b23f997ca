package com.core.cbx.security;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.user.CntUser;

/**
 * The user logged in on the current thread; threads started by it inherit the login. Users are
 * the User records, found by their loginId.
 */
public final class AuthenticationUtil {
    private static final String SYSTEM_LOGIN_ID = "system";
    /**
     * Inheritable: a thread started while a user is logged in starts with that user; a later login
     * or logout on either thread leaves the other's alone. The temporary-login state is kept per
     * thread and is not inherited.
     */
    private static final InheritableThreadLocal<CntUser> USER = new InheritableThreadLocal<CntUser>();
    private static final ThreadLocal<CntUser> USER_BEFORE_TEMP_LOGIN = new ThreadLocal<CntUser>();
    private static final ThreadLocal<Boolean> SYSTEM_TEMP_LOGIN = new ThreadLocal<Boolean>();
    private static final ThreadLocal<CntUser> USER_BEFORE_TEMP_USER = new ThreadLocal<CntUser>();

    private AuthenticationUtil() {
    }

    /**
     * Logs the user with the login id in on this thread, under the name loginId@domainId.
     */
    public static void login(String loginId) throws DataException {
        DynamicEntity user = DynamicEntityModel.findUniqueEntityBy("User", "loginId", loginId, false);
        if (user == null) {
            throw new DataException("000040", "No user with login id " + loginId);
        }
        // The name is loginId@domainId, e.g. "u1" in domain "D1" gives "u1@D1".
        USER.set(new CntUser(user.getId(), loginId + "@" + user.getDomainId(), user.getDomainId()));
    }

    public static void logout() {
        USER.remove();
    }

    /**
     * Logs the system user in until systemTempLogout, which gives the login back to the user
     * before.
     */
    public static void systemTempLogin() throws DataException {
        CntUser before = USER.get();
        // The user before is kept only after the system login succeeded; if login throws, nothing
        // changes.
        login(SYSTEM_LOGIN_ID);
        USER_BEFORE_TEMP_LOGIN.set(before);
        SYSTEM_TEMP_LOGIN.set(Boolean.TRUE);
    }

    public static void systemTempLogout() {
        if (isSystemTempLogin()) {
            // The user before may be null, which leaves nobody logged in.
            USER.set(USER_BEFORE_TEMP_LOGIN.get());
            USER_BEFORE_TEMP_LOGIN.remove();
            SYSTEM_TEMP_LOGIN.remove();
        }
    }

    /**
     * Makes the user the current one until destroyTempUser, which gives the login back to the user
     * before.
     */
    public static void setTempUser(CntUser user) {
        // Kept per thread, so destroyTempUser must run on the same thread.
        USER_BEFORE_TEMP_USER.set(USER.get());
        USER.set(user);
    }

    public static void destroyTempUser() {
        // Without an earlier setTempUser, this leaves nobody logged in.
        USER.set(USER_BEFORE_TEMP_USER.get());
        USER_BEFORE_TEMP_USER.remove();
    }

    public static boolean isSystemTempLogin() {
        return Boolean.TRUE.equals(SYSTEM_TEMP_LOGIN.get());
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
