package com.core.cbx.data.revision.mapper;

import com.core.cbx.data.serializer.entity.SerializedEntity;

import org.apache.ibatis.annotations.Param;

/**
 * The stored revisions of documents (table CNT_DOC_REVISION), found by entity name, id and revision.
 */
public interface DocRevisionMapper {
    public void saveDocRevision(SerializedEntity serializedEntity);

    public void updateDocRevision(SerializedEntity serializedEntity);

    /**
     * MyBatis returns null when no row matches the entity, id and revision.
     */
    public SerializedEntity loadDocRevision(@Param("targetEntity") String targetEntity,
            @Param("targetId") String targetId, @Param("targetRevision") long targetRevision);
}
