package com.core.cbx.conf.service;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.security.AuthenticationUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * System config values per domain (the SystemConfig records), read once; a key not set for a
 * domain takes the value of the global domain "/".
 */
public final class SystemConfigManager {
    private static final String GLOBAL_DOMAIN = "/";
    private static final SystemConfigManager INSTANCE = new SystemConfigManager();
    /**
     * volatile, so a map assigned by init is seen whole by other threads. The map is not changed
     * after it is assigned.
     */
    private volatile Map<String, String> values;

    private SystemConfigManager() {
    }

    public static SystemConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init() throws DataException {
        Map<String, String> loaded = new HashMap<String, String>();
        for (DynamicEntity config : DynamicEntityModel.findEntities(new Criterion("SystemConfig"), false)) {
            // The key is "<domainId>|<configKey>". When two records share a key, the last one read
            // wins.
            loaded.put(config.getDomainId() + "|" + config.getString("configKey"), config.getString("configValue"));
        }
        // The map is assigned only after it is fully loaded, so readers never see a partial map.
        values = loaded;
    }

    /**
     * The value for the domain, else for the global domain, else null. The values are read on the
     * first call when init has not run.
     */
    public String getConfigValue(String key, String domainId) {
        // Threads that see null together each call init. Being synchronized, those calls run one
        // after another and reload in turn.
        if (values == null) {
            try {
                init();
            } catch (DataException e) {
                throw new IllegalStateException("Cannot read the system config", e);
            }
        }
        String value = values.get(domainId + "|" + key);
        // A null value stored for the domain also falls back to the global domain.
        return value != null ? value : values.get(GLOBAL_DOMAIN + "|" + key);
    }

    /**
     * The value for the domain of the current user (see getConfigValue(key, domainId)).
     */
    public String getConfigValue(String key) {
        return getConfigValue(key, AuthenticationUtil.getUserCurrentDomainId());
    }
}
