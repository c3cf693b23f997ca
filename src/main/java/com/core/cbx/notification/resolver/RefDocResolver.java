package com.core.cbx.notification.resolver;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.List;

/**
 * Finds the reference documents of a notification's request document: they are the template's
 * "refDocs" and the notification's NotificationRefDoc records. NotificationModel picks the
 * implementation by the document's domain, module and entity (classes named RefDocResolverImpl...,
 * with a public constructor without arguments).
 */
public interface RefDocResolver {

    /**
     * The documents found for reqDoc.
     */
    List<DynamicEntity> resolveReferenceDocuments(DynamicEntity reqDoc) throws DataException;
}
