/*
 * Stores whole file contents as bytes in the table CNT_FILE, keyed by path, and reads them back.
 * Each call takes its own connection from DaoFactory and closes it through DBUtility when done, so
 * the calls share no state.
 */
package com.core.cbx.attachment.file;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

/**
 * The files of the protocol "DB": rows of the table CNT_FILE, in the current transaction if any.
 */
public class DatabaseFileManager implements FileManager {

    @Override
    public InputStream resolveFile(String filePath) throws DataException {
        Connection conn = DaoFactory.getInstance().getConnection();
        // The statement closes before the finally block releases the connection, because
        // try-with-resources ends first.
        try (PreparedStatement statement = conn.prepareStatement("SELECT CONTENT FROM CNT_FILE WHERE FILE_PATH = ?")) {
            statement.setString(1, filePath);
            try (ResultSet rs = statement.executeQuery()) {
                // Only the first matching row is read, and its whole content is held in memory;
                // when no row matches the result is null.
                return rs.next() ? new ByteArrayInputStream(rs.getBytes(1)) : null;
            }
        } catch (SQLException e) {
            throw new DataException("080001", "Cannot read the file " + filePath, e);
        } finally {
            DBUtility.close(conn);
        }
    }

    @Override
    public void saveFile(String filePath, InputStream content) throws DataException {
        Connection conn = DaoFactory.getInstance().getConnection();
        // MERGE with KEY (FILE_PATH) replaces the content of an existing path instead of adding a
        // second row.
        try (PreparedStatement statement = conn.prepareStatement(
                "MERGE INTO CNT_FILE (FILE_PATH, CONTENT) KEY (FILE_PATH) VALUES (?, ?)")) {
            statement.setString(1, filePath);
            // Reads the stream to its end into memory but does not close it, so closing it stays
            // with the caller.
            statement.setBytes(2, IOUtils.toByteArray(content));
            statement.executeUpdate();
        } catch (SQLException | IOException e) {
            throw new DataException("080002", "Cannot save the file " + filePath, e);
        } finally {
            DBUtility.close(conn);
        }
    }
}
