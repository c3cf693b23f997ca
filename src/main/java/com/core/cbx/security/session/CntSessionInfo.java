package com.core.cbx.security.session;

import java.io.Serializable;

/**
 * The session of the current user: its id, the address it logged on from and the address of the
 * current request.
 */
public class CntSessionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String sessionId;
    private final String ipAddress;
    /**
     * The request address can differ from the log-on address when a later request of the same
     * session comes from elsewhere.
     */
    private final String remoteAddr;

    public CntSessionInfo(String sessionId, String ipAddress, String remoteAddr) {
        this.sessionId = sessionId;
        this.ipAddress = ipAddress;
        this.remoteAddr = remoteAddr;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }
}
