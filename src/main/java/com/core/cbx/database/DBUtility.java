/*
 * Wraps JDBC close, commit and rollback. close and rollback skip a null connection and only log an
 * SQLException, so they can run in cleanup paths without throwing, while commit passes its failure
 * on as a DataException.
 */
package com.core.cbx.database;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Quiet JDBC helpers: null is ignored and failures are logged.
 */
public final class DBUtility {
    private static final CNTLogger LOGGER = LogFactory.getLogger(DBUtility.class);

    private DBUtility() {
    }

    public static void close(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            LOGGER.warn("close", "Failed to close the connection", e);
        }
    }

    /**
     * The connection must not be null; unlike close and rollback, this method does not check it.
     */
    public static void commit(Connection conn) throws DataException {
        try {
            conn.commit();
        } catch (SQLException e) {
            throw new DataException("000023", "Failed to commit", e);
        }
    }

    public static void rollback(Connection conn) {
        try {
            if (conn != null) {
                conn.rollback();
            }
        } catch (SQLException e) {
            LOGGER.warn("rollback", "Failed to roll back", e);
        }
    }
}
