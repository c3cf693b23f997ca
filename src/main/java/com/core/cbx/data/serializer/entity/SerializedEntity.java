package com.core.cbx.data.serializer.entity;

import com.core.cbx.common.type.DateTime;

/**
 * A row of the serialized entity table: the Java-serialized form of an entity (or of its cache
 * wrapper), keyed by the target entity name and id; or a stored revision of a document
 * (DocRevisionModel), which also names the revision, the domain and whether the entity was full.
 */
public class SerializedEntity {
    /**
     * The row's own id, apart from targetId, which is the id of the stored entity.
     */
    private String id;
    private String targetEntity;
    private String targetId;
    /**
     * A Long, so a row may have no revision number.
     */
    private Long targetRevision;
    /**
     * The array is held and returned as given, not copied; a caller changing it changes this row.
     */
    private byte[] serializedContent;
    private String domainId;
    private boolean fullEntity;
    private DateTime createdOn;
    private DateTime updatedOn;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public Long getTargetRevision() {
        return targetRevision;
    }

    public void setTargetRevision(Long targetRevision) {
        this.targetRevision = targetRevision;
    }

    public byte[] getSerializedContent() {
        return serializedContent;
    }

    public void setSerializedContent(byte[] serializedContent) {
        this.serializedContent = serializedContent;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public boolean isFullEntity() {
        return fullEntity;
    }

    public void setFullEntity(boolean fullEntity) {
        this.fullEntity = fullEntity;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(DateTime createdOn) {
        this.createdOn = createdOn;
    }

    public DateTime getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(DateTime updatedOn) {
        this.updatedOn = updatedOn;
    }
}
