/*
 * Starts one shared Atomikos UserTransactionManager on first use, and wraps JTA lookup, begin,
 * commit and rollback so that each failure surfaces as a DataException with its own code, 000010
 * to 000014. getUserTransaction is synchronized and builds the manager only while it is null.
 * getTransaction calls it first so the manager exists. begin, commit and rollback act on whatever
 * UserTransaction the caller passes in.
 */
package com.core.cbx.transaction;

import com.core.cbx.conf.service.Settings;
import com.core.cbx.data.exception.DataException;

import com.atomikos.icatch.jta.UserTransactionManager;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

import org.apache.commons.lang.StringUtils;

/**
 * JTA transactions (Atomikos). The transaction log is named after the system property
 * cbx.JTALogBaseName, so the manager starts on first use, after the start-up has set it.
 */
public final class TransactionManager {
    /**
     * Stays null until the first getUserTransaction call whose init succeeds, because it is
     * assigned only after init returns. A failed start therefore leaves it null, and the next call
     * tries again.
     */
    private static UserTransactionManager manager;

    private TransactionManager() {
    }

    public static synchronized UserTransaction getUserTransaction() throws DataException {
        if (manager == null) {
            String logBaseName = System.getProperty("cbx.JTALogBaseName");
            String logDir = Settings.get("jta.logDir");
            // These system properties must be set before the UserTransactionManager is created and
            // initialized below. For example, a log base name of "nodeA" gives the unique name
            // "cbxnodeA".
            if (StringUtils.isNotEmpty(logBaseName)) {
                System.setProperty("com.atomikos.icatch.log_base_name", logBaseName);
                System.setProperty("com.atomikos.icatch.tm_unique_name", "cbx" + logBaseName);
            }
            // An empty jta.logDir setting leaves the Atomikos directories unset here.
            if (StringUtils.isNotEmpty(logDir)) {
                System.setProperty("com.atomikos.icatch.log_base_dir", logDir);
                System.setProperty("com.atomikos.icatch.output_dir", logDir);
            }
            UserTransactionManager utm = new UserTransactionManager();
            try {
                utm.init();
            } catch (SystemException e) {
                throw new DataException("000010", "Cannot start the transaction manager", e);
            }
            manager = utm;
        }
        return manager;
    }

    /**
     * The transaction of the current thread, or null.
     */
    public static Transaction getTransaction() throws DataException {
        // Called only to make sure the manager has been started, since manager may still be null
        // at this point.
        getUserTransaction();
        try {
            return manager.getTransaction();
        } catch (SystemException e) {
            throw new DataException("000014", "Cannot read the transaction", e);
        }
    }

    public static void begin(UserTransaction utx) throws DataException {
        try {
            utx.begin();
        } catch (Exception e) {
            throw new DataException("000011", "Cannot begin the transaction", e);
        }
    }

    public static void commit(UserTransaction utx) throws DataException {
        try {
            utx.commit();
        } catch (Exception e) {
            throw new DataException("000012", "Cannot commit the transaction", e);
        }
    }

    /**
     * Does nothing without a transaction.
     */
    public static void rollback(UserTransaction utx) throws DataException {
        try {
            // A null utx or a status of no transaction skips the rollback. An exception from
            // getStatus also ends in error 000013.
            if (utx != null && utx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                utx.rollback();
            }
        } catch (Exception e) {
            throw new DataException("000013", "Cannot roll back the transaction", e);
        }
    }
}
