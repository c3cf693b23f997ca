package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.io.InputStream;

/**
 * Stores a file in the file store of the protocol "DB" and makes its Attachment record, which is
 * saved at once when asked to (otherwise the caller saves it).
 */
public class UploadAttachmentWorkerAction implements WorkerAction {
    private static final String PROTOCOL = "DB";
    private final String fileName;
    private final InputStream content;
    private final boolean saveAttachment;
    private DynamicEntity attachment;

    public UploadAttachmentWorkerAction(String fileName, InputStream content, boolean saveAttachment) {
        this.fileName = fileName;
        this.content = content;
        this.saveAttachment = saveAttachment;
    }

    @Override
    public void execute() throws ActionException {
        try {
            DynamicEntity newAttachment = DynamicEntityModel.createDynamicEntity("Attachment");
            // The path is the new record's id plus the file name, for example "A1/spec.pdf". Files
            // with one name in different attachments do not clash.
            String filePath = newAttachment.getId() + "/" + fileName;
            // The file is stored before the record is filled and saved. If the later save fails,
            // the file is still stored.
            FileManagerFactory.getInstance().getFileManager(PROTOCOL).saveFile(filePath, content);
            newAttachment.put("fileName", fileName);
            newAttachment.put("filePath", filePath);
            newAttachment.put("protocol", PROTOCOL);
            if (saveAttachment) {
                DynamicEntityModel.saveEntity(newAttachment);
            }
            // Set only after every step has succeeded, so a failure leaves getAttachment null.
            attachment = newAttachment;
        } catch (DataException e) {
            throw new ActionException(e.getId(), "Cannot upload the file " + fileName, e);
        }
    }

    /**
     * The Attachment record of the file, once execute has run.
     */
    public DynamicEntity getAttachment() {
        return attachment;
    }
}
