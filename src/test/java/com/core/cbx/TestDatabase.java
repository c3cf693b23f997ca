package com.core.cbx;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DaoFactory;

import java.io.File;

/**
 * Points the settings at a fresh database under target/ and starts the data layer once per test
 * run, the way BaseStartUp does.
 */
public final class TestDatabase {
    public static final File DIR = new File("target/testdb/" + System.currentTimeMillis());

    private TestDatabase() {
    }

    public static synchronized void start() throws DataException {
        if (System.getProperty("db.url") == null) {
            System.setProperty("db.url", "jdbc:h2:file:" + new File(DIR, "cbx").getAbsolutePath() + ";AUTO_SERVER=TRUE");
            System.setProperty("jta.logDir", new File(DIR, "jta").getPath());
            DIR.mkdirs();
        }
        DaoFactory.getInstance().init(null);
        EntityDefManager.getInstance().init();
    }
}
