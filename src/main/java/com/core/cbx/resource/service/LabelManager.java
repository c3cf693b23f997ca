package com.core.cbx.resource.service;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;

import java.util.HashMap;
import java.util.Map;

/**
 * The labels shown to users (the Label records), one text per key and locale, read once.
 */
public final class LabelManager {
    private static final LabelManager INSTANCE = new LabelManager();
    /**
     * Volatile: load builds a full new map and only then publishes it, so other threads never see
     * a half-filled map.
     */
    private volatile Map<String, String> labels;

    private LabelManager() {
    }

    public static LabelManager getInstance() {
        return INSTANCE;
    }

    private synchronized void load() throws DataException {
        Map<String, String> loaded = new HashMap<String, String>();
        for (DynamicEntity label : DynamicEntityModel.findEntities(new Criterion("Label"), false)) {
            // Key "locale|labelKey", e.g. "en|save"; two records with the same locale and key keep
            // the one read last.
            loaded.put(label.getString("locale") + "|" + label.getString("labelKey"), label.getString("labelValue"));
        }
        labels = loaded;
    }

    /**
     * The text of the key in the locale, or the key itself when there is none. The labels are
     * read on the first call.
     */
    public String getLabel(String key, String locale) {
        // Not locked: two first callers may both load, each publishing a complete map.
        if (labels == null) {
            try {
                load();
            } catch (DataException e) {
                // A read failure becomes unchecked; labels stays null, so the next call reads
                // again.
                throw new IllegalStateException("Cannot read the labels", e);
            }
        }
        String label = labels.get(locale + "|" + key);
        return label == null ? key : label;
    }
}
