/*
 * Base for lazily loaded entity references: the class is itself a DynamicEntity and a map, but
 * nearly every method first calls the subclass's initialize and then forwards to the loaded
 * object. Callers can therefore hold a reference that reads storage only when it is used.
 * Subclasses decide how object is loaded and set isProxyInitialized once it is ready, and
 * reInitializeProxy clears both so the next forwarded call loads again. The new, modified and
 * deleted checks answer false while nothing is loaded instead of loading. Map operations are
 * forwarded too, so the data lives in the loaded object.
 */
package com.core.cbx.data.entity;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.def.entity.FieldDefinition;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The overridden map methods here (get, put, size, keySet and the rest) go to object, not to
 * entries inherited from HashMap.
 */
public abstract class EntityFieldProxy extends HashMap<String, Object> implements DynamicEntity, EntityConstants {
    private static final CNTLogger LOGGER = LogFactory.getLogger(EntityFieldProxy.class);
    private static final long serialVersionUID = 1L;

    /**
     * Volatile, so a thread that reads true without the lock also sees the object assigned before
     * the flag; subclasses must assign object first and set this flag last.
     */
    protected volatile boolean isProxyInitialized;
    protected String entityName;
    /**
     * The entity every forwarding call delegates to; null until initialize has run and again after
     * reInitializeProxy.
     */
    protected DynamicEntity object;

    // Track where this entity is from, for debugging only.
    protected String parentEntityName;
    /**
     * Set only through setParentFieldDef and copied by the subclasses' clone.
     */
    protected String parentFieldId;

    public boolean isProxyInitialized() {
        return this.isProxyInitialized;
    }

    /**
     * Taking the same monitor as the subclasses' initialize keeps this from interleaving with a
     * load in progress; the next forwarded call loads a fresh entity.
     */
    public void reInitializeProxy() {
        synchronized (this) {
            if (isProxyInitialized) {
                LOGGER.debug("reInitializeProxy() " + System.identityHashCode(this));
                object = null;
                isProxyInitialized = false;
            }
        }
    }

    /**
     * A null definition leaves the current parent tracking as it is.
     */
    public void setParentFieldDef(FieldDefinition fieldDef) {
        if (fieldDef != null) {
            parentEntityName = fieldDef.getEntityName();
            parentFieldId = fieldDef.getFieldId();
        }
    }

    /**
     * Must load object and set isProxyInitialized when not loaded, and return at once otherwise,
     * because every forwarding method calls it on each use.
     */
    protected abstract void initialize();

    /**
     * Abstract so each subclass returns a new proxy of its own type rather than HashMap's copy of
     * the unused inherited entries.
     */
    @Override
    public abstract DynamicEntity clone();

    @Override
    public String getEntityName() {
        return this.entityName;
    }

    @Override
    public String getId() {
        // Loads before answering; both subclasses override getId to answer from a stored id
        // without loading.
        initialize();
        return object.getId();
    }

    @Override
    public void setId(String id) {
        // Changes only the loaded object's id; DynamicRefEntityProxy still reports its constructor
        // id from getId afterwards.
        initialize();
        object.setId(id);
    }

    @Override
    public Long getRevision() {
        initialize();
        return object.getRevision();
    }

    @Override
    public void setRevision(Long revision) {
        initialize();
        object.setRevision(revision);
    }

    @Override
    public void setVersion(Long version) {
        initialize();
        object.setVersion(version);
    }

    @Override
    public Long getVersion() {
        initialize();
        return object.getVersion();
    }

    @Override
    public void setEntityVersion(Integer entityVersion) {
        initialize();
        object.setEntityVersion(entityVersion);
    }

    @Override
    public Integer getEntityVersion() {
        initialize();
        return object.getEntityVersion();
    }

    @Override
    public void setEntityName(String entityName) {
        initialize();
        object.setEntityName(entityName);
    }

    @Override
    public void setInitiated() {
        initialize();
        object.setInitiated();
    }

    @Override
    public void setNewEnity() {
        initialize();
        object.setNewEnity();
    }

    @Override
    public boolean isNewEntity() {
        // An unloaded proxy can hold no changes, so these checks return false without loading;
        // once the flag is true, the initialize call that follows returns immediately.
        if (!isProxyInitialized()) {
            return false;
        }
        initialize();
        return object.isNewEntity();
    }

    @Override
    public void setModifiedEntity() {
        initialize();
        object.setModifiedEntity();
    }

    @Override
    public boolean isModifiedEntity() {
        if (!isProxyInitialized()) {
            return false;
        }
        initialize();
        return object.isModifiedEntity();
    }

    @Override
    public void setDeletedEntity() {
        initialize();
        object.setDeletedEntity();
    }

    @Override
    public void setUnDeleted() {
        initialize();
        object.setUnDeleted();
    }

    @Override
    public boolean isDeletedEntity() {
        if (!isProxyInitialized()) {
            return false;
        }
        initialize();
        return object.isDeletedEntity();
    }

    @Override
    public Map<String, Object> getModifiedValueMap() {
        initialize();
        return object.getModifiedValueMap();
    }

    @Override
    public Map<String, Object> getOriginalValueMap() {
        initialize();
        return object.getOriginalValueMap();
    }

    @Override
    public DynamicEntity getModifiedEntity() {
        initialize();
        return object.getModifiedEntity();
    }

    @Override
    public void clearAllModifiedInfo() {
        initialize();
        object.clearAllModifiedInfo();
    }

    @Override
    public void clearModifiedFlag() {
        initialize();
        object.clearModifiedFlag();
    }

    @Override
    public Object putValue(String field, Object value) {
        initialize();
        return object.putValue(field, value);
    }

    @Override
    public String getReference() {
        initialize();
        return object.getReference();
    }

    @Override
    public DynamicEntity copy() {
        initialize();
        return object.copy();
    }

    @Override
    public String getString(String fieldId) {
        initialize();
        return object.getString(fieldId);
    }

    @Override
    public String getString(String fieldId, String defaultValue) {
        initialize();
        return object.getString(fieldId, defaultValue);
    }

    @Override
    public DateTime getDateTime(String fieldId) {
        initialize();
        return object.getDateTime(fieldId);
    }

    @Override
    public DateTime getDateTime(String fieldId, DateTime defaultValue) {
        initialize();
        return object.getDateTime(fieldId, defaultValue);
    }

    @Override
    public Long getLong(String fieldId) {
        initialize();
        return object.getLong(fieldId);
    }

    @Override
    public Long getLong(String fieldId, Long defaultValue) {
        initialize();
        return object.getLong(fieldId, defaultValue);
    }

    @Override
    public BigDecimal getBigDecimal(String fieldId) {
        initialize();
        return object.getBigDecimal(fieldId);
    }

    @Override
    public BigDecimal getBigDecimal(String fieldId, BigDecimal defaultValue) {
        initialize();
        return object.getBigDecimal(fieldId, defaultValue);
    }

    @Override
    public Boolean getBoolean(String fieldId) {
        initialize();
        return object.getBoolean(fieldId);
    }

    @Override
    public Boolean getBoolean(String fieldId, Boolean defaultValue) {
        initialize();
        return object.getBoolean(fieldId, defaultValue);
    }

    @Override
    public byte[] getByteArray(String fieldId) {
        initialize();
        return object.getByteArray(fieldId);
    }

    @Override
    public byte[] getByteArray(String fieldId, byte[] defaultValue) {
        initialize();
        return object.getByteArray(fieldId, defaultValue);
    }

    @Override
    public void setDate(String fieldId, String dateStr) {
        initialize();
        object.setDate(fieldId, dateStr);
    }

    @Override
    public void setDate(String fieldId, String dateStr, String format) {
        initialize();
        object.setDate(fieldId, dateStr, format);
    }

    @Override
    public void setDate(String fieldId, Integer aYear, Integer aMonth, Integer aDay) {
        initialize();
        object.setDate(fieldId, aYear, aMonth, aDay);
    }

    @Override
    public void setDateTime(String fieldId, String dateStr) {
        initialize();
        object.setDateTime(fieldId, dateStr);
    }

    @Override
    public void setDateTime(String fieldId, String dateStr, String format) {
        initialize();
        object.setDateTime(fieldId, dateStr, format);
    }

    @Override
    public void setDateTime(String fieldId, Integer aYear, Integer aMonth, Integer aDay, Integer aHour, Integer aMin,
                            Integer aSecond) {
        initialize();
        object.setDateTime(fieldId, aYear, aMonth, aDay, aHour, aMin, aSecond);
    }

    @Override
    public DynamicEntity getEntity(String fieldId) {
        initialize();
        return object.getEntity(fieldId);
    }

    @Override
    public Collection<DynamicEntity> getEntityCollection(String fieldId) {
        // DynamicRefEntityProxy removes child collection fields at load, so reads through that
        // subclass see the trimmed entity.
        initialize();
        return object.getEntityCollection(fieldId);
    }

    @Override
    public DynamicEntity getCurrentHeader() {
        initialize();
        return object.getCurrentHeader();
    }

    @Override
    public DynamicEntity getOriginalHeader() {
        initialize();
        return object.getOriginalHeader();
    }

    @Override
    public boolean isFullEntity() {
        initialize();
        return object.isFullEntity();
    }

    @Override
    public void setFullEntity(boolean flag) {
        initialize();
        object.setFullEntity(flag);
    }

    @Override
    public DynamicEntity copyForArchive() {
        initialize();
        return object.copyForArchive();
    }

    @Override
    public boolean isFullEntityModified() {
        initialize();
        return object.isFullEntityModified();
    }

    @Override
    public String getDomainId() {
        initialize();
        return object.getDomainId();
    }

    @Override
    public void setDomainId(String domainId) {
        initialize();
        object.setDomainId(domainId);
    }

    @Override
    public String getHubDomainId() {
        initialize();
        return object.getHubDomainId();
    }

    @Override
    public void setHubDomainId(String hubDomainId) {
        initialize();
        object.setHubDomainId(hubDomainId);
    }

    @Override
    public boolean isForReference() {
        initialize();
        return object.isForReference();
    }

    @Override
    public void setForReferenced(boolean isForReference) {
        initialize();
        object.setForReferenced(isForReference);
    }

    @Override
    public DynamicEntity copyByTransitiveFields(Map<Integer, Object> context, Collection<String> transitiveFields,
                                                boolean isForReference) {
        initialize();
        return object.copyByTransitiveFields(context, transitiveFields, isForReference);
    }

    @Override
    public void resetMetaData() {
        initialize();
        object.resetMetaData();
    }

    @Override
    public Object get(Object key) {
        // Even size, isEmpty and iteration load the entity first, so treating an unloaded proxy as
        // a map, for example logging its entries, reads storage.
        initialize();
        return object.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        initialize();
        return object.put(key, value);
    }

    @Override
    public int size() {
        initialize();
        return object.size();
    }

    @Override
    public boolean isEmpty() {
        initialize();
        return object.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        initialize();
        return object.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        initialize();
        return object.containsValue(value);
    }

    @Override
    public Object remove(Object key) {
        initialize();
        return object.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        initialize();
        object.putAll(m);
    }

    @Override
    public void clear() {
        // Clears the fields of the loaded entity, loading it first if needed; the proxy itself
        // stays initialized.
        initialize();
        object.clear();
    }

    @Override
    public Set<String> keySet() {
        initialize();
        return object.keySet();
    }

    @Override
    public Collection<Object> values() {
        initialize();
        return object.values();
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        initialize();
        return object.entrySet();
    }

    @Override
    public boolean isInitiated() {
        initialize();
        return object.isInitiated();
    }

    @Override
    public int hashCode() {
        // Hashes only entityName and needs no load, so all proxies for the same entity name share
        // a hash code whatever their id or loaded data.
        return new HashCodeBuilder(17, 37).append(entityName).hashCode();
    }
}
