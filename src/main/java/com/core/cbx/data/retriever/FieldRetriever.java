/*
 * Contract for a retriever that fills one field across a batch of already loaded parent entities.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.keyvalue.MultiKey;

public interface FieldRetriever {
    /**
     * Fills the field on each parent in the map keyed by id; `SubEntitiesRetriever` calls every
     * setter before calling this.
     */
    public void retrieve(Map<String, DynamicEntity> parentEntities) throws DataException;
    public void setConnection(Connection connection);
    public void setMainRestriction(Restriction mainRestriction);
    public void setContext(Map<MultiKey, Object> context);
    public void setParentPath(List<InnerJoinCriterion.PathInfo> parentPath);
    public void setFetchChild(boolean fetchChild);
    public void setFetchFullLinkedField(boolean fetchFullLinkedField);
}
