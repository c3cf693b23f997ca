package com.core.cbx.notification.resolver;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.Collections;
import java.util.List;

/**
 * The resolver of the documents that have none of their own: a document is its own reference
 * document.
 */
public class RefDocResolverImpl implements RefDocResolver {

    @Override
    public List<DynamicEntity> resolveReferenceDocuments(DynamicEntity reqDoc) {
        // The list cannot be changed; callers must copy it before adding documents.
        return Collections.singletonList(reqDoc);
    }
}
