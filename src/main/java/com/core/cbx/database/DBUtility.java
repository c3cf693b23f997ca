package com.core.cbx.database;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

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
}
