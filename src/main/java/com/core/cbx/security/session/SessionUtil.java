package com.core.cbx.security.session;

/**
 * The session of the request the current thread serves, set by the program that serves it (none
 * in backend programs).
 */
public final class SessionUtil {
    /**
     * Inheritable: a thread started while a session is set begins with the same CntSessionInfo,
     * and a later set here does not reach it.
     */
    private static final InheritableThreadLocal<CntSessionInfo> SESSION = new InheritableThreadLocal<CntSessionInfo>();

    private SessionUtil() {
    }

    /**
     * Null when the thread serves no session.
     */
    public static CntSessionInfo getCurrentUserSessionInfo() {
        return SESSION.get();
    }

    /**
     * Null ends the session of the thread.
     */
    public static void setCurrentUserSessionInfo(CntSessionInfo sessionInfo) {
        SESSION.set(sessionInfo);
    }
}
