package com.core.cbx.util;

import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.data.exception.DataException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * System files: files the system keeps in the file store of the protocol "DB" under their id.
 */
public final class SystemFileUtil {

    private SystemFileUtil() {
    }

    /**
     * The file folder/fileName, holding the content of the system file of the id when one is
     * stored (else left as it is).
     */
    public static File getFile(String sysFileId, File folder, String fileName) throws DataException {
        // The File is returned even when nothing is stored, so callers must check whether it
        // exists. An older file at that path is left as it was.
        File file = new File(folder, fileName);
        InputStream content = FileManagerFactory.getInstance().getFileManager("DB").resolveFile(sysFileId);
        if (content != null) {
            try {
                // Creates any missing parent folders and overwrites an existing file.
                FileUtils.copyInputStreamToFile(content, file);
            } catch (IOException e) {
                throw new DataException("080003", "Cannot write the system file " + sysFileId + " to " + file, e);
            }
        }
        return file;
    }
}
