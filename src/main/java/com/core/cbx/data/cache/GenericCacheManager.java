package com.core.cbx.data.cache;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Named in-memory caches of this process.
 */
public final class GenericCacheManager {
    private static final GenericCacheManager INSTANCE = new GenericCacheManager();
    private final ConcurrentMap<String, ConcurrentMap<String, Object>> caches =
            new ConcurrentHashMap<String, ConcurrentMap<String, Object>>();
    private volatile boolean initiated;

    private GenericCacheManager() {
    }

    public static GenericCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Empties every cache; the named caches are made now, the others on first use (null names
     * none).
     */
    public void init(Collection<String> cacheNames) {
        caches.clear();
        if (cacheNames != null) {
            for (String cacheName : cacheNames) {
                getCache(cacheName);
            }
        }
        initiated = true;
    }

    public boolean isInitiated() {
        return initiated;
    }

    private ConcurrentMap<String, Object> getCache(String cacheName) {
        return caches.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<String, Object>());
    }

    public Object get(String cacheName, String key) {
        return key == null ? null : getCache(cacheName).get(key);
    }

    /**
     * A null value removes the key.
     */
    public void put(String cacheName, String key, Object value) {
        if (value == null) {
            remove(cacheName, key);
        } else {
            getCache(cacheName).put(key, value);
        }
    }

    public void remove(String cacheName, String key) {
        if (key != null) {
            getCache(cacheName).remove(key);
        }
    }
}
