package com.core.cbx.util;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * The parts of the web site's link to a document, for the templates of notifications.
 */
public final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * The document of the approval profile: docId and docEntityName.
     */
    public static Map<String, Object> buildURLParams(DynamicEntity aprvProfile) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Only these two fields are passed on; the rest of the link is built by the template.
        params.put("docId", aprvProfile.getString("docId"));
        params.put("docEntityName", aprvProfile.getString("docEntityName"));
        return params;
    }

    /**
     * The hash of the document's page on the web site: "#/entityName/docId?domainId=domainId" (no
     * id when the document is null).
     */
    public static String constructDocUrlHash(DynamicEntity doc, String entityName, String domainId) {
        // Entity "Item", id "A1" and domain "d1" give "#/Item/A1?domainId=d1". A null doc gives
        // "#/Item/?domainId=d1". Nothing here is URL-encoded.
        return "#/" + entityName + "/" + (doc == null ? "" : doc.getId()) + "?domainId="
                + domainId;
    }
}
