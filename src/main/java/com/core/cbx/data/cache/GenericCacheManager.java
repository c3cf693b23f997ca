package com.core.cbx.data.cache;

import com.core.cbx.data.exception.DataException;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;

/**
 * Named in-memory caches of this process. Reads and writes declare DataException, as callers
 * handle a cache that cannot be read; these in-memory ones do not fail.
 */
public final class GenericCacheManager {
    private static final GenericCacheManager INSTANCE = new GenericCacheManager();
    private final ConcurrentMap<String, ConcurrentMap<String, Object>> caches =
            new ConcurrentHashMap<String, ConcurrentMap<String, Object>>();
    /**
     * volatile, so a thread calling isInitiated sees the flag set by the thread that ran init.
     */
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
        // Clearing first means a second init drops every cached entry, in named caches and in
        // those made on first use alike.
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
        // computeIfAbsent makes the map atomically, so two threads asking for a new name share one
        // cache. A null cacheName throws NullPointerException, as ConcurrentHashMap takes no null
        // keys.
        return caches.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<String, Object>());
    }

    /**
     * A key made of the parts, joined by "@".
     */
    public String generateCacheKey(Object... parts) {
        // For example ("D1", "Book", 3) gives "D1@Book@3"; a null part becomes an empty string, so
        // ("a", null, "b") gives "a@@b".
        return StringUtils.join(parts, "@");
    }

    public Object get(String cacheName, String key) throws DataException {
        // A null key is a miss, since the map cannot hold one.
        return key == null ? null : getCache(cacheName).get(key);
    }

    /**
     * A null value removes the key.
     */
    public void put(String cacheName, String key, Object value) throws DataException {
        // ConcurrentHashMap cannot hold null values, so storing null means removing the key.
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
