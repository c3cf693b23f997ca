package com.core.cbx.attachment.file;

import com.core.cbx.data.exception.DataException;

import java.io.InputStream;

/**
 * A store of files by path; FileManagerFactory gives the one of a protocol.
 */
public interface FileManager {

    /**
     * The content of the file, or null when there is none at the path.
     */
    InputStream resolveFile(String filePath) throws DataException;

    /**
     * Stores the content under the path; the DB store replaces content already there.
     */
    void saveFile(String filePath, InputStream content) throws DataException;
}
