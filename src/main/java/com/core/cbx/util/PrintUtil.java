package com.core.cbx.util;

import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Content of records for printing and export.
 */
public final class PrintUtil {

    private PrintUtil() {
    }

    /**
     * The bytes of an Image record: the file of its original Attachment (read when the record
     * holds only its key), or null when it has none.
     */
    public static byte[] getImage(DynamicEntity image) throws DataException {
        DynamicEntity original = image.getEntity("original");
        // An original without filePath holds only the key, so the full Attachment is read. If that
        // id is gone, the result is null.
        if (original != null && original.getString("filePath") == null) {
            original = DynamicEntityModel.getEntityHeaderById("Attachment", original.getId());
        }
        if (original == null) {
            return null;
        }
        // The protocol picks the file store, and the file path is resolved within it.
        InputStream content = FileManagerFactory.getInstance().getFileManager(original.getString("protocol"))
                .resolveFile(original.getString("filePath"));
        try {
            // A file the store cannot resolve gives null, the same as a missing attachment.
            return content == null ? null : IOUtils.toByteArray(content);
        } catch (IOException e) {
            throw new DataException("080001", "Cannot read the image " + image.getId(), e);
        }
    }
}
