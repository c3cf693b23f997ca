package com.core.cbx;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DaoFactory;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Points the settings at a fresh database under target/ and at a JMS broker of this JVM that
 * other processes reach on TCP, and starts the data layer once per test run, the way BaseStartUp
 * does.
 */
public final class TestDatabase {
    /**
     * The millisecond timestamp gives each run its own empty database directory.
     */
    public static final File DIR = new File("target/testdb/" + System.currentTimeMillis());
    /**
     * AUTO_SERVER lets other processes open the same file, DB_CLOSE_DELAY=-1 keeps the database
     * open after the last connection closes, and WRITE_DELAY=0 writes at once.
     */
    public static final String URL = "jdbc:h2:file:" + new File(DIR, "cbx").getAbsolutePath()
            + ";AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1;WRITE_DELAY=0";
    public static final int BROKER_PORT = freePort();

    private TestDatabase() {
    }

    public static int freePort() {
        // Port 0 lets the system pick a free port. It is released on close, so another process may
        // take it before the broker binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void start() throws DataException {
        // Only the first start in a JVM, and only when db.url is not already set, chooses the
        // database and broker. Later starts reuse them.
        if (System.getProperty("db.url") == null) {
            DIR.mkdirs();
            System.setProperty("db.url", URL);
            System.setProperty("jta.logDir", new File(DIR, "jta").getPath());
            System.setProperty("jms.brokerUrl",
                    "vm:(broker:(tcp://localhost:" + BROKER_PORT + ")?persistent=false&useJmx=false)");
        }
        DaoFactory.getInstance().init(null);
        EntityDefManager.getInstance().init();
    }
}
