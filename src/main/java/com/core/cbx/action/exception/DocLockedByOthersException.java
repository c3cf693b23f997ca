package com.core.cbx.action.exception;

/**
 * The document is locked by another user, whose name it carries.
 */
public class DocLockedByOthersException extends ActionException {
    private static final long serialVersionUID = 1L;
    private final String lockUserName;

    public DocLockedByOthersException(String message, String lockUserName) {
        // The error code is null. The lock holder's name is kept apart so a caller can show who
        // holds the lock.
        super(null, message);
        this.lockUserName = lockUserName;
    }

    public String getLockUserName() {
        return lockUserName;
    }
}
