/*
 * Checks that the reporting job, started with JobLauncher in a separate JVM, copies an item, its
 * colours, its image and the image's attachment into a reporting database on its first run. The
 * test saves that data in this JVM, launches the job, then reads both H2 databases over JDBC and
 * compares each result with a flattened string. It also checks that a rerun with no changes writes
 * nothing and that a rename writes the item again as revision 2.
 */
package com.core.cbx.task.handler;

import static org.junit.Assert.assertEquals;

import com.core.cbx.TestDatabase;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.task.JobLauncher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * Runs the reporting job with JobLauncher as a program of its own, on the test database and a
 * reporting database of its own, for an item and an image that the user demo saves in this JVM.
 */
public class ReportingDataExtractorTest {
    /**
     * Holds the job log, the JTA log directory and the reporting database files.
     */
    private static final File DIR = new File(TestDatabase.DIR, "reporting");
    /**
     * The child JVM gets the "{domainId}" placeholder as it is, while report() fills it in with
     * DEMO. AUTO_SERVER lets the job's process and this JVM open the same H2 files.
     */
    private static final String REPORTING_URL = "jdbc:h2:file:" + new File(DIR, "reporting-{domainId}").getAbsolutePath()
            + ";AUTO_SERVER=TRUE";

    private static int launch() throws Exception {
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "-Ddb.url=" + TestDatabase.URL, "-Djta.logDir=" + new File(DIR, "jta"),
                "-Dreporting.db.url=" + REPORTING_URL, JobLauncher.class.getName(), "reportingDataExtractor", "DEMO")
                .redirectErrorStream(true).redirectOutput(new File(DIR, "job.log")).start();
        // Blocks until the job ends and returns its exit code, which callers expect to be 0.
        return process.waitFor();
    }

    private static String query(String url, String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(url, "sa", "");
                Statement statement = conn.createStatement()) {
            // Rows are flattened with "|" between columns and ";" after each row, so rows (a,b)
            // and (c,d) give "a|b;c|d;". A SQL NULL appears as "null".
            StringBuilder result = new StringBuilder();
            if (statement.execute(sql)) {
                ResultSet rs = statement.getResultSet();
                while (rs.next()) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        result.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : ";");
                    }
                }
            }
            // The result is empty when there are no rows or when the statement is not a query,
            // such as the DELETE used below.
            return result.toString();
        }
    }

    private static String report(String sql) throws Exception {
        return query(REPORTING_URL.replace("{domainId}", "DEMO"), sql);
    }

    private static DynamicEntity create(String entityName, Object... values) throws Exception {
        DynamicEntity entity = DynamicEntityModel.createDynamicEntity(entityName);
        // Values alternate between name and value. An odd count fails on values[i + 1], and a name
        // that is not a String fails the cast.
        for (int i = 0; i < values.length; i += 2) {
            entity.put((String) values[i], values[i + 1]);
        }
        return entity;
    }

    @Test
    public void writesAnItemWhenItsRevisionChanges() throws Exception {
        TestDatabase.start();
        AuthenticationUtil.login("demo");
        // Must happen before launch(), which redirects output into a file inside this directory.
        DIR.mkdirs();
        // Stores the bytes "PNG" through the DB file manager. The attachment then refers to them
        // by path and protocol, and the job is expected to copy them into FILE_CONTENT.
        FileManagerFactory.getInstance().getFileManager("DB").saveFile("images/shirt.png",
                new ByteArrayInputStream("PNG".getBytes(StandardCharsets.UTF_8)));
        DynamicEntity attachment = create("Attachment", "fileName", "shirt.png", "filePath", "images/shirt.png",
                "protocol", "DB");
        DynamicEntityModel.saveEntity(attachment);
        DynamicEntity image = create("Image", "original", attachment, "createUserName", "Ann");
        DynamicEntityModel.saveEntity(image);
        DynamicEntity item = create("Item", "refNo", "RPT-1", "itemName", "Shirt", "isLatest", true,
                "image", image);
        item.getEntityCollection("itemColors").add(create("ItemColor", "color", "Red"));
        DynamicEntityModel.saveEntity(item);
        // An older version of the same refNo, which the job must skip.
        DynamicEntity earlier = create("Item", "refNo", "RPT-1", "isLatest", false);
        DynamicEntityModel.saveEntity(earlier);
        String ofItem = " WHERE DOC_ID = '" + item.getId() + "'";

        assertEquals(0, launch());
        // The first run writes revision 1, with the label built as "refNo: itemName".
        assertEquals("RPT-1|Shirt|1|RPT-1: Shirt;", report("SELECT REF_NO, ITEM_NAME, REVISION, ITEM_LABEL FROM RPT_ITEM" + ofItem));
        assertEquals("Red;", report("SELECT COLOR FROM RPT_ITEM_COLOR" + ofItem));
        assertEquals("not the latest version", "", report("SELECT * FROM RPT_ITEM WHERE DOC_ID = '" + earlier.getId() + "'"));
        String ofImage = " WHERE DOC_ID = '" + image.getId() + "'";
        assertEquals("Ann;", report("SELECT CREATE_USER_NAME FROM RPT_IMAGE" + ofImage));
        assertEquals("shirt.png|PNG;", report("SELECT FILE_NAME, UTF8TOSTRING(FILE_CONTENT) FROM RPT_IMAGE_ATTACHMENT" + ofImage));
        String transactions = "SELECT TARGET_REVISION FROM CNT_REPORTING_TRANSACTION WHERE TARGET_ID = '" + item.getId() + "'";
        // The main database records the revision that was copied for the item.
        assertEquals("1;", query(TestDatabase.URL, transactions));

        // Removing the report row shows whether a rerun writes it again.
        report("DELETE FROM RPT_ITEM");
        assertEquals(0, launch());
        assertEquals("an unchanged item is not written again", "", report("SELECT * FROM RPT_ITEM" + ofItem));

        // Saving the change raises the revision to 2, so the next run copies the item again and
        // updates its transaction row in place ("2;", not a second row).
        item.put("itemName", "Blouse");
        DynamicEntityModel.saveEntity(item);
        assertEquals(0, launch());
        assertEquals("RPT-1|Blouse|2|RPT-1: Blouse;", report("SELECT REF_NO, ITEM_NAME, REVISION, ITEM_LABEL FROM RPT_ITEM" + ofItem));
        assertEquals("Red;", report("SELECT COLOR FROM RPT_ITEM_COLOR" + ofItem));
        assertEquals("2;", query(TestDatabase.URL, transactions));
    }
}
