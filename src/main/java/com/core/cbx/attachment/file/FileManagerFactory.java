/*
 * Maps a storage protocol to its file store. Only "DB" is known, in any letter case, and every
 * call shares one DatabaseFileManager.
 */
package com.core.cbx.attachment.file;

import com.core.cbx.data.exception.DataException;

/**
 * The file store of each protocol; "DB" keeps the files in the database.
 */
public final class FileManagerFactory {
    private static final FileManagerFactory INSTANCE = new FileManagerFactory();
    private final FileManager databaseFileManager = new DatabaseFileManager();

    private FileManagerFactory() {
    }

    public static FileManagerFactory getInstance() {
        return INSTANCE;
    }

    public FileManager getFileManager(String protocol) throws DataException {
        if ("DB".equalsIgnoreCase(protocol)) {
            return databaseFileManager;
        }
        // A null protocol or any other protocol ends here with code 080000.
        throw new DataException("080000", "No file store for the protocol " + protocol);
    }
}
