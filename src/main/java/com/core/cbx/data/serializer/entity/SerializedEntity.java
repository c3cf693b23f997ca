package com.core.cbx.data.serializer.entity;

import com.core.cbx.common.type.DateTime;

/**
 * A row of the serialized entity table: the Java-serialized form of an entity (or of its cache
 * wrapper), keyed by the target entity name and id.
 */
public class SerializedEntity {
    private String id;
    private String targetEntity;
    private String targetId;
    private byte[] serializedContent;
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

    public byte[] getSerializedContent() {
        return serializedContent;
    }

    public void setSerializedContent(byte[] serializedContent) {
        this.serializedContent = serializedContent;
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
