package com.core.cbx.imp;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns an import file of one format into records. It keeps the messages of the conversion, and
 * the cancelled stored documents that rows reactivate: each new row record maps to the cancelled
 * record it takes the place of (by identity, as records are changed after they are put).
 */
public abstract class AbstractImportFileEntitiesConverter {
    /**
     * Made once per converter and never cleared here, so a converter used for several files keeps
     * all their messages.
     */
    protected MessageLogger msgLogger = new MessageLogger();
    /**
     * Subclasses fill this during convert; callers read it afterwards.
     */
    protected Map<DynamicEntity, DynamicEntity> cancelEntityMap = new IdentityHashMap<DynamicEntity, DynamicEntity>();

    /**
     * The main records of the file, with their children; problems go to the message logger.
     */
    public abstract List<DynamicEntity> convert(File srcFile, String module);

    public MessageLogger getMsgLogger() {
        return msgLogger;
    }

    public Map<DynamicEntity, DynamicEntity> getCancelEntityMap() {
        return cancelEntityMap;
    }
}
