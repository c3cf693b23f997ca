/*
 * Starts JobLauncher in a child JVM against an H2 file database in a fresh directory. It then
 * reads the outcome through JDBC from this JVM: the exit status, the rows left in
 * CNT_SERIALIZED_ENTITY and the row in CNT_SCHEDULER.
 */
package com.core.cbx.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * Runs JobLauncher as a program of its own, on a database that no other process holds.
 */
public class JobLauncherTest {
    /**
     * A directory named after the current time gives each run an empty database file.
     */
    private static final File DIR = new File("target/testdb/joblauncher-" + System.currentTimeMillis());
    /**
     * AUTO_SERVER=TRUE lets this JVM and the child open the same file database at once.
     */
    private static final String URL = "jdbc:h2:file:" + new File(DIR, "cbx").getAbsolutePath() + ";AUTO_SERVER=TRUE";

    private static int launch(String schedulerName) throws Exception {
        // The child's URL adds DB_CLOSE_DELAY=-1 and WRITE_DELAY=0, so the database stays open and
        // writes reach the file at once; the output goes to a log named after the job.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "-Ddb.url=" + URL + ";DB_CLOSE_DELAY=-1;WRITE_DELAY=0", "-Djta.logDir=" + new File(DIR, "jta"),
                JobLauncher.class.getName(), schedulerName)
                .redirectErrorStream(true).redirectOutput(new File(DIR, schedulerName + ".log")).start();
        return process.waitFor();
    }

    private static String query(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, "sa", "");
                Statement statement = conn.createStatement()) {
            StringBuilder result = new StringBuilder();
            // Statements without a result set return null. Otherwise columns are joined by "|" and
            // each row ends with ";", so a single row "new" gives "new;".
            if (!statement.execute(sql)) {
                return null;
            }
            ResultSet rs = statement.getResultSet();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    result.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : ";");
                }
            }
            return result.toString();
        }
    }

    @Test
    public void runsTheCleanUpJobAndReleasesTheScheduler() throws Exception {
        DIR.mkdirs();
        query("RUNSCRIPT FROM 'classpath:db/schema.sql'");
        query("RUNSCRIPT FROM 'classpath:db/seed.sql'");
        // One row is 31 days old and one is 29 days old; the clean-up must remove the first and
        // keep the second.
        query("INSERT INTO CNT_SERIALIZED_ENTITY (ID, TARGET_ENTITY, TARGET_ID, CREATED_ON) VALUES "
                + "('old', 'CodelistBook', 'b1', DATEADD(DAY, -31, LOCALTIMESTAMP)), "
                + "('new', 'CodelistBook', 'b2', DATEADD(DAY, -29, LOCALTIMESTAMP))");

        assertEquals(0, launch("cleanUpSerializedEntity"));
        assertEquals("new;", query("SELECT ID FROM CNT_SERIALIZED_ENTITY"));
        String run = query("SELECT STATUS, LAST_START_ON, LAST_END_ON FROM CNT_SCHEDULER");
        assertEquals("inactive", run.split("\\|")[0]);
        assertNotNull(run.split("\\|")[2]);

        assertEquals("a second run is not refused", 0, launch("cleanUpSerializedEntity"));
        // Marking the scheduler active stands for a run still in progress; the launcher must then
        // exit with 255, as it does for an unknown job.
        query("UPDATE CNT_SCHEDULER SET STATUS = 'active'");
        assertEquals("a run still going on refuses the next", 255, launch("cleanUpSerializedEntity"));
        assertEquals(255, launch("noSuchJob"));
    }
}
