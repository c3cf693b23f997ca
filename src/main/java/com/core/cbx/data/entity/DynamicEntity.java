package com.core.cbx.data.entity;

import com.core.cbx.common.type.DateTime;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * A record of an entity defined as metadata: a map from field id to value, with the flags that
 * tell whether it is new, modified or deleted since it was loaded.
 */
public interface DynamicEntity extends Map<String, Object>, Serializable {

    /**
     * Being a Map, a record's fields are read and written by key; Serializable is what the deep
     * copy of copyForArchive relies on.
     */
    String getEntityName();

    void setEntityName(String entityName);

    Integer getEntityVersion();

    void setEntityVersion(Integer entityVersion);

    String getId();

    void setId(String id);

    Long getRevision();

    void setRevision(Long revision);

    Long getVersion();

    void setVersion(Long version);

    String getDomainId();

    void setDomainId(String domainId);

    String getHubDomainId();

    void setHubDomainId(String hubDomainId);

    /**
     * The reference number of the record (field refNo).
     */
    String getReference();

    boolean isForReference();

    /**
     * Stores the flag as the field isForReference; records that lack it read as false.
     */
    void setForReferenced(boolean isForReference);

    /**
     * From now on, changes of defined fields are recorded as modifications.
     */
    void setInitiated();

    boolean isInitiated();

    void setNewEnity();

    boolean isNewEntity();

    void setModifiedEntity();

    boolean isModifiedEntity();

    void setDeletedEntity();

    /**
     * Clears the deleted mark only; the new and modified marks stay.
     */
    void setUnDeleted();

    boolean isDeletedEntity();

    boolean isFullEntity();

    void setFullEntity(boolean flag);

    /**
     * True when this record or a child record is new, modified or deleted.
     */
    boolean isFullEntityModified();

    /**
     * Field id to the latest value of each defined field changed since the record was initiated.
     */
    Map<String, Object> getModifiedValueMap();

    /**
     * Field id to the value a field held before its first change.
     */
    Map<String, Object> getOriginalValueMap();

    /**
     * A record holding the id and the modified values only.
     */
    DynamicEntity getModifiedEntity();

    /**
     * The record without its child collections.
     */
    DynamicEntity getCurrentHeader();

    /**
     * The record without its child collections, with its values as they were loaded.
     */
    DynamicEntity getOriginalHeader();

    void clearAllModifiedInfo();

    /**
     * Clears the record's modified mark only; the value maps and child records keep theirs.
     */
    void clearModifiedFlag();

    void resetMetaData();

    /**
     * Sets a field, converting the value to the field's type.
     */
    Object putValue(String field, Object value);

    /**
     * A new record with the same values and children, with new ids.
     */
    DynamicEntity copy();

    /**
     * An exact deep copy, ids and flags included.
     */
    DynamicEntity copyForArchive();

    /**
     * A record holding the id and the given fields, shared through the context.
     */
    DynamicEntity copyByTransitiveFields(Map<Integer, Object> context, Collection<String> transitiveFields,
            boolean isForReference);

    /**
     * Shallow: values and child records are shared, while the change maps are copied.
     */
    DynamicEntity clone();

    String getString(String fieldId);

    String getString(String fieldId, String defaultValue);

    DateTime getDateTime(String fieldId);

    DateTime getDateTime(String fieldId, DateTime defaultValue);

    Long getLong(String fieldId);

    Long getLong(String fieldId, Long defaultValue);

    BigDecimal getBigDecimal(String fieldId);

    BigDecimal getBigDecimal(String fieldId, BigDecimal defaultValue);

    Boolean getBoolean(String fieldId);

    Boolean getBoolean(String fieldId, Boolean defaultValue);

    byte[] getByteArray(String fieldId);

    byte[] getByteArray(String fieldId, byte[] defaultValue);

    void setDate(String fieldId, String dateStr);

    void setDate(String fieldId, String dateStr, String format);

    void setDate(String fieldId, Integer year, Integer month, Integer day);

    void setDateTime(String fieldId, String dateStr);

    void setDateTime(String fieldId, String dateStr, String format);

    void setDateTime(String fieldId, Integer year, Integer month, Integer day, Integer hour, Integer minute,
            Integer second);

    /**
     * Null when the field holds something else, such as a stored key string.
     */
    DynamicEntity getEntity(String fieldId);

    /**
     * Null when the field holds no collection.
     */
    Collection<DynamicEntity> getEntityCollection(String fieldId);
}
