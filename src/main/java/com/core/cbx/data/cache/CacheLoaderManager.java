/*
 * Runs one query through DynamicEntityModel for the CodelistBook records whose isLatest is true
 * and passes each result to CodelistManager.putBookIntoCache. It then logs how many books it
 * passed.
 */
package com.core.cbx.data.cache;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.List;

/**
 * Fills the caches at start-up: the latest version of every codelist book.
 */
public final class CacheLoaderManager {
    private static final CNTLogger LOGGER = LogFactory.getLogger(CacheLoaderManager.class);
    private static final CacheLoaderManager INSTANCE = new CacheLoaderManager();

    private CacheLoaderManager() {
    }

    public static CacheLoaderManager getInstance() {
        return INSTANCE;
    }

    /**
     * A DataException from the query propagates before any book is cached. An empty result caches
     * nothing and logs "0 codelist books cached".
     */
    public void init() throws DataException {
        Criterion criterion = new Criterion("CodelistBook");
        criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
        List<DynamicEntity> books = DynamicEntityModel.findEntities(criterion, true);
        for (DynamicEntity book : books) {
            CodelistManager.putBookIntoCache(book);
        }
        LOGGER.info(books.size() + " codelist books cached");
    }
}
