/*
 * Stores every value, meta values included, in the inherited HashMap, and keeps beside it
 * per-record flags and two tracking maps: one for the value a field had before its first recorded
 * change, one for its latest value. Writes go through put, which records a change only after
 * setInitiated and only for keys that EntityDefManager defines for this entity name and version.
 * Internal bookkeeping writes with super.put so it stays unrecorded. Typed getters run the raw
 * value through a ConverterFactory converter chosen by type name. The copy, header and clearing
 * operations walk the child records they find inside collection values.
 */
package com.core.cbx.data.entity;

import com.core.cbx.common.convert.Converter;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.convert.ConverterFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

/**
 * The map-backed DynamicEntity. Meta values (id, domainId, revision, version, refNo) are plain
 * fields of the map, so SQL parameters reach them by key; the entity name is kept under the key
 * "entityName" too. Once initiated, each change of a defined field is recorded with its original
 * value.
 */
public class DynamicEntityImp extends HashMap<String, Object> implements DynamicEntity, EntityConstants {
    private static final long serialVersionUID = 1L;
    private static final String ENTITY_NAME = "entityName";
    private static final String ID = "id";
    private static final String DOMAIN_ID = "domainId";
    private static final String HUB_DOMAIN_ID = "hubDomainId";
    private static final String REVISION = "revision";
    private static final String VERSION = "version";
    private static final String REF_NO = "refNo";
    private static final String IS_FOR_REFERENCE = "isForReference";

    /**
     * entityVersion lives only in this field, not in the map; together with entityName it selects
     * the field definitions used by put and putValue.
     */
    private String entityName;
    private Integer entityVersion;
    /**
     * Gates change recording; setInitiated and renew set it, and nothing in this class clears it.
     */
    private boolean initiated;
    private boolean newEntity;
    private boolean modifiedEntity;
    private boolean deletedEntity;
    private boolean fullEntity;
    /**
     * The original map keeps the value before a field's first recorded change; the modified map
     * keeps the latest value per field, in the order fields first changed, since re-putting a key
     * does not move it in a LinkedHashMap.
     */
    private HashMap<String, Object> originalValueMap = new HashMap<String, Object>();
    private LinkedHashMap<String, Object> modifiedValueMap = new LinkedHashMap<String, Object>();

    public DynamicEntityImp(String entityName, Integer entityVersion) {
        this.entityName = entityName;
        this.entityVersion = entityVersion;
        // super.put skips the recording path, so the mirrored name never counts as a modification.
        super.put(ENTITY_NAME, entityName);
    }

    /**
     * Example: a record loaded with name "A" is initiated, then given "B", then "C".
     * originalValueMap holds "A" and modifiedValueMap holds "C", and modifiedEntity is true. Equal
     * values (null equals null) and keys without a definition are stored but not recorded. The
     * definition lookup is tested last, so unchanged values and uninitiated records cost no
     * lookup.
     */
    @Override
    public Object put(String key, Object value) {
        Object old = super.put(key, value);
        if (initiated && !ObjectUtils.equals(old, value) && getFieldDefinition(key) != null) {
            // Only the first change stores a prior value, so the value from before recording
            // started survives every later change.
            if (!originalValueMap.containsKey(key)) {
                originalValueMap.put(key, old);
            }
            modifiedValueMap.put(key, value);
            modifiedEntity = true;
        }
        return old;
    }

    /** HashMap's putAll bypasses put: each value goes through put, so its change is recorded. */
    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        for (Map.Entry<? extends String, ? extends Object> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Object putValue(String field, Object value) {
        FieldDefinition fieldDef = getFieldDefinition(field);
        Converter<?> converter = fieldDef == null ? null : ConverterFactory.getInstance().getConverter(fieldDef);
        return put(field, converter == null || value == null ? value : converter.doConvert(value));
    }

    private FieldDefinition getFieldDefinition(String fieldId) {
        // A DataException from the lookup is swallowed and read as "no such field", so that change
        // goes unrecorded and putValue stores the value unconverted.
        try {
            return EntityDefManager.getFieldDefinition(entityName, entityVersion, fieldId);
        } catch (DataException e) {
            return null;
        }
    }

    @Override
    public String getEntityName() {
        return entityName;
    }

    @Override
    public void setEntityName(String entityName) {
        this.entityName = entityName;
        // super.put keeps a rename out of the tracking maps even on an initiated record.
        super.put(ENTITY_NAME, entityName);
    }

    @Override
    public Integer getEntityVersion() {
        return entityVersion;
    }

    @Override
    public void setEntityVersion(Integer entityVersion) {
        // Only the field changes, since the map has no version key; later definition lookups use
        // the new version.
        this.entityVersion = entityVersion;
    }

    @Override
    public String getId() {
        // Meta values are read through the string or integer converter and written through put. On
        // an initiated record they are therefore recorded whenever EntityDefManager defines them
        // as fields.
        return getString(ID);
    }

    @Override
    public void setId(String id) {
        put(ID, id);
    }

    @Override
    public Long getRevision() {
        return getLong(REVISION);
    }

    @Override
    public void setRevision(Long revision) {
        put(REVISION, revision);
    }

    @Override
    public Long getVersion() {
        return getLong(VERSION);
    }

    @Override
    public void setVersion(Long version) {
        put(VERSION, version);
    }

    @Override
    public String getDomainId() {
        return getString(DOMAIN_ID);
    }

    @Override
    public void setDomainId(String domainId) {
        put(DOMAIN_ID, domainId);
    }

    @Override
    public String getHubDomainId() {
        return getString(HUB_DOMAIN_ID);
    }

    @Override
    public void setHubDomainId(String hubDomainId) {
        put(HUB_DOMAIN_ID, hubDomainId);
    }

    @Override
    public String getReference() {
        return getString(REF_NO);
    }

    @Override
    public boolean isForReference() {
        // An absent flag reads as false through the default.
        return getBoolean(IS_FOR_REFERENCE, Boolean.FALSE);
    }

    @Override
    public void setForReferenced(boolean isForReference) {
        put(IS_FOR_REFERENCE, isForReference);
    }

    @Override
    public void setInitiated() {
        // Recording stays on for good, as no method here switches it off.
        initiated = true;
    }

    @Override
    public boolean isInitiated() {
        return initiated;
    }

    @Override
    public void setNewEnity() {
        newEntity = true;
    }

    @Override
    public boolean isNewEntity() {
        return newEntity;
    }

    @Override
    public void setModifiedEntity() {
        modifiedEntity = true;
    }

    @Override
    public boolean isModifiedEntity() {
        return modifiedEntity;
    }

    @Override
    public void setDeletedEntity() {
        deletedEntity = true;
    }

    @Override
    public void setUnDeleted() {
        deletedEntity = false;
    }

    @Override
    public boolean isDeletedEntity() {
        return deletedEntity;
    }

    @Override
    public boolean isFullEntity() {
        return fullEntity;
    }

    @Override
    public void setFullEntity(boolean flag) {
        fullEntity = flag;
    }

    @Override
    public boolean isFullEntityModified() {
        // The record's own flags answer first. Otherwise each collection value is scanned depth
        // first, and the first child that reports itself modified ends the search. Child records
        // held directly as values, not inside a collection, are not visited.
        if (newEntity || modifiedEntity || deletedEntity) {
            return true;
        }
        for (Object value : values()) {
            if (value instanceof Collection) {
                for (Object child : (Collection<?>) value) {
                    if (child instanceof DynamicEntity && ((DynamicEntity) child).isFullEntityModified()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Map<String, Object> getModifiedValueMap() {
        // Returns the live maps, so callers see later changes and their own edits alter this
        // record's tracking.
        return modifiedValueMap;
    }

    @Override
    public Map<String, Object> getOriginalValueMap() {
        return originalValueMap;
    }

    @Override
    public DynamicEntity getModifiedEntity() {
        // The result is never initiated, so filling it records nothing. It carries the entity
        // name, the id and the latest value of each changed field; in the example at put, that is
        // the id plus name "C". With no changes it holds just the name and the id.
        DynamicEntityImp result = new DynamicEntityImp(entityName, entityVersion);
        result.put(ID, getId());
        result.putAll(modifiedValueMap);
        return result;
    }

    @Override
    public DynamicEntity getCurrentHeader() {
        // Copies every non-collection value into a fresh, uninitiated record with all flags false.
        // This includes the meta values, the "entityName" key and single child records, which are
        // shared by reference.
        DynamicEntityImp header = new DynamicEntityImp(entityName, entityVersion);
        for (Map.Entry<String, Object> entry : entrySet()) {
            if (!(entry.getValue() instanceof Collection)) {
                header.put(entry.getKey(), entry.getValue());
            }
        }
        return header;
    }

    @Override
    public DynamicEntity getOriginalHeader() {
        DynamicEntity header = getCurrentHeader();
        // Overlays the prior values on the current header: with name loaded as "A" and now "C",
        // the header gets "A". A field whose prior value was null ends up present with null, and
        // prior values that were collections are skipped.
        for (Map.Entry<String, Object> entry : originalValueMap.entrySet()) {
            if (!(entry.getValue() instanceof Collection)) {
                header.put(entry.getKey(), entry.getValue());
            }
        }
        return header;
    }

    /**
     * Clears the new and modified marks of this record and of its child records.
     */
    @Override
    public void clearAllModifiedInfo() {
        // Leaves deletedEntity and initiated untouched. It recurses only into DynamicEntityImp
        // children inside collection values, so other DynamicEntity implementations keep their
        // marks.
        originalValueMap.clear();
        modifiedValueMap.clear();
        modifiedEntity = false;
        newEntity = false;
        for (Object value : values()) {
            if (value instanceof Collection) {
                for (Object child : (Collection<?>) value) {
                    if (child instanceof DynamicEntityImp) {
                        ((DynamicEntityImp) child).clearAllModifiedInfo();
                    }
                }
            }
        }
    }

    @Override
    public void clearModifiedFlag() {
        // Clears only the flag; both tracking maps keep their entries.
        modifiedEntity = false;
    }

    @Override
    public void resetMetaData() {
        // Also clears this record's deleted mark; children keep theirs, since clearAllModifiedInfo
        // never touches it.
        clearAllModifiedInfo();
        deletedEntity = false;
    }

    @Override
    public DynamicEntity copy() {
        // Works on the archive copy so this record is left unchanged; renew then turns the copy
        // and its nested children into new records.
        DynamicEntityImp copy = (DynamicEntityImp) copyForArchive();
        copy.renew();
        return copy;
    }

    private void renew() {
        // The super calls keep the new id and the dropped revision out of the tracking maps; the
        // version key stays.
        super.put(ID, UUIDGenerator.getUUID());
        super.remove(REVISION);
        // clearAllModifiedInfo resets newEntity, so it must run before the new mark is set.
        // Setting initiated afterwards makes every later edit of the copy recorded.
        clearAllModifiedInfo();
        deletedEntity = false;
        newEntity = true;
        initiated = true;
        // Children found in collections get fresh ids and marks too, while child records held
        // directly as values keep theirs.
        for (Object value : values()) {
            if (value instanceof Collection) {
                for (Object child : (Collection<?>) value) {
                    if (child instanceof DynamicEntityImp) {
                        ((DynamicEntityImp) child).renew();
                    }
                }
            }
        }
    }

    @Override
    public DynamicEntity copyForArchive() {
        try {
            // The checked DataException becomes an IllegalStateException naming the entity and id,
            // as the interface method declares no checked exception.
            return DynamicEntityModel.deepCloneEntityBySerialization(this);
        } catch (DataException e) {
            throw new IllegalStateException("Cannot copy " + entityName + " " + getId(), e);
        }
    }

    @Override
    public DynamicEntity copyByTransitiveFields(Map<Integer, Object> context, Collection<String> transitiveFields,
            boolean isForReference) {
        // The context is keyed by this object's identity hash, so a record reached several times
        // in one walk yields one shared reduced copy. A repeat call returns the cached copy
        // unchanged, whatever fields or isForReference value it passes.
        Integer key = Integer.valueOf(System.identityHashCode(this));
        DynamicEntity result = (DynamicEntity) context.get(key);
        if (result == null) {
            result = new DynamicEntityImp(entityName, entityVersion);
            result.put(ID, getId());
            // Values are copied by reference and unconverted, and a field this record lacks is put
            // with null. The result is uninitiated, so none of this is recorded.
            for (String field : transitiveFields) {
                result.put(field, get(field));
            }
            result.setForReferenced(isForReference);
            context.put(key, result);
        }
        return result;
    }

    @Override
    public DynamicEntityImp clone() {
        // super.clone copies the entries and fields shallowly, which would leave the tracking maps
        // shared. New maps keep changes recorded on the clone out of this record, while the
        // values, child records included, stay shared.
        DynamicEntityImp result = (DynamicEntityImp) super.clone();
        result.originalValueMap = new HashMap<String, Object>(originalValueMap);
        result.modifiedValueMap = new LinkedHashMap<String, Object>(modifiedValueMap);
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T> T convert(String type, String fieldId) {
        // Reads the raw map value and converts it on every call; nothing is cached or written
        // back.
        return (T) ConverterFactory.getInstance().getConverter(type).doConvert(get(fieldId));
    }

    @SuppressWarnings("unchecked")
    private <T> T convert(String type, String fieldId, T defaultValue) {
        return ((Converter<T>) ConverterFactory.getInstance().getConverter(type)).doConvert(get(fieldId), defaultValue);
    }

    @Override
    public String getString(String fieldId) {
        return convert("string", fieldId);
    }

    @Override
    public String getString(String fieldId, String defaultValue) {
        return convert("string", fieldId, defaultValue);
    }

    @Override
    public DateTime getDateTime(String fieldId) {
        return convert("datetime", fieldId);
    }

    @Override
    public DateTime getDateTime(String fieldId, DateTime defaultValue) {
        return convert("datetime", fieldId, defaultValue);
    }

    @Override
    public Long getLong(String fieldId) {
        // Long values come from the "integer" converter, just as BigDecimal comes from "decimal"
        // and byte arrays from "blob".
        return convert("integer", fieldId);
    }

    @Override
    public Long getLong(String fieldId, Long defaultValue) {
        return convert("integer", fieldId, defaultValue);
    }

    @Override
    public BigDecimal getBigDecimal(String fieldId) {
        return convert("decimal", fieldId);
    }

    @Override
    public BigDecimal getBigDecimal(String fieldId, BigDecimal defaultValue) {
        return convert("decimal", fieldId, defaultValue);
    }

    @Override
    public Boolean getBoolean(String fieldId) {
        return convert("boolean", fieldId);
    }

    @Override
    public Boolean getBoolean(String fieldId, Boolean defaultValue) {
        return convert("boolean", fieldId, defaultValue);
    }

    @Override
    public byte[] getByteArray(String fieldId) {
        return convert("blob", fieldId);
    }

    @Override
    public byte[] getByteArray(String fieldId, byte[] defaultValue) {
        return convert("blob", fieldId, defaultValue);
    }

    /**
     * Parses the text with the date format of the user's domain.
     */
    @Override
    public void setDate(String fieldId, String dateStr) {
        put(fieldId, ConverterFactory.getInstance().getConverter("date").doConvert(dateStr));
    }

    @Override
    public void setDate(String fieldId, String dateStr, String format) {
        // Parsed with the explicit pattern, then truncated to the day, so any time part in the
        // text is dropped.
        put(fieldId, DateTime.parseToDateTime(dateStr, format).truncate(DateTime.Unit.DAY));
    }

    @Override
    public void setDate(String fieldId, Integer year, Integer month, Integer day) {
        put(fieldId, DateTime.forDateOnly(year, month, day));
    }

    /**
     * Parses the text with the date or the datetime format of the user's domain.
     */
    @Override
    public void setDateTime(String fieldId, String dateStr) {
        put(fieldId, ConverterFactory.getInstance().getConverter("datetime").doConvert(dateStr));
    }

    @Override
    public void setDateTime(String fieldId, String dateStr, String format) {
        put(fieldId, DateTime.parseToDateTime(dateStr, format));
    }

    @Override
    public void setDateTime(String fieldId, Integer year, Integer month, Integer day, Integer hour, Integer minute,
            Integer second) {
        // Builds text with a zero-padded four-digit year and two-digit other parts, joined by '-',
        // a space and ':', and hands it to the DateTime constructor.
        put(fieldId, new DateTime(String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute,
                second)));
    }

    @Override
    public DynamicEntity getEntity(String fieldId) {
        Object value = get(fieldId);
        // Any other value, a stored String key included, reads as null rather than throwing.
        return value instanceof DynamicEntity ? (DynamicEntity) value : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<DynamicEntity> getEntityCollection(String fieldId) {
        Object value = get(fieldId);
        // Returns the stored collection itself through an unchecked cast; an absent or
        // non-collection value gives null, not an empty collection.
        return value instanceof Collection ? (Collection<DynamicEntity>) value : null;
    }

    /**
     * Two records are equal when they have the same entity name and id.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A record without an id equals only itself. Otherwise the other side may be any
        // DynamicEntity and is compared through its getters.
        if (!(other instanceof DynamicEntity) || getId() == null) {
            return false;
        }
        DynamicEntity entity = (DynamicEntity) other;
        return ObjectUtils.equals(entityName, entity.getEntityName()) && getId().equals(entity.getId());
    }

    @Override
    public int hashCode() {
        // Matches equals: id-less records hash by identity and others by the text name@id, for
        // example "Item@42". Setting the id changes the hash, so it must not change while the
        // record is a key in a hash-based set or map.
        return getId() == null ? System.identityHashCode(this) : (entityName + "@" + getId()).hashCode();
    }
}
