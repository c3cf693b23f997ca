package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * 获取缓存值的ActionContext
 */
public class GetCacheValue extends BaseSystemActionContext {
    /**
     * Name of the cache to read and the key within it.
     */
    private final String cacheName;
    private final String key;

    /**
     * Value passed along with the lookup; nothing here checks it or the names for null.
     */
    private final Object iniValue;

    public GetCacheValue(final String cacheName, final String key, final Object iniValue) {

        this.cacheName = cacheName;
        this.key = key;
        this.iniValue = iniValue;
    }

    /**
     * Gets cache name.
     *
     * @return the cache name
     */
    public String getCacheName() {
        return cacheName;
    }

    /**
     * Gets key.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets ini value.
     *
     * @return the ini value
     */
    public Object getIniValue() {
        return iniValue;
    }
}
