/*
 * Holds the shared state that each field retriever needs before retrieve is called; callers fill
 * it through the setters. parentPath describes the join path down to the field being resolved, and
 * its last element names the parent entity and field. context is a map shared between retrievers;
 * subclasses register loaded entities in it under (entity name, "id", id) keys so that later
 * lookups can reuse them.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.keyvalue.MultiKey;

public abstract class  AbstractFieldRetriever implements FieldRetriever {
	protected final CNTLogger logger = LogFactory.getLogger(getClass());
	protected Connection connection;
	protected Restriction mainRestriction;
	/**
	 * Shared across retrievers, not owned by one; entries added here are visible to the others.
	 */
	protected Map<MultiKey, Object> context;
	protected List<InnerJoinCriterion.PathInfo> parentPath;
	protected boolean fetchChild;
	protected boolean fetchFullLinkedField;
	
	/**
	 * Requires a non-empty parentPath; the last element is the parent whose field is being filled.
	 */
	protected EntityDefinition getParentEntityDefinition(){
		return parentPath.get(parentPath.size()-1).getEntityDef();
	}
	
	protected FieldDefinition getParentFieldDefinition(){
		return parentPath.get(parentPath.size()-1).getFieldDef();
	}
	
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	
	public void setMainRestriction(Restriction mainRestriction) {
		this.mainRestriction = mainRestriction;
	}
	
	public void setContext(Map<MultiKey, Object> context) {
		this.context = context;
	}
	
	public void setParentPath(List<InnerJoinCriterion.PathInfo> parentPath) {
		this.parentPath = parentPath;
	}
	
	public void setFetchChild(boolean fetchChild) {
		this.fetchChild = fetchChild;
	}
	
	public void setFetchFullLinkedField(boolean fetchFullLinkedField) {
		this.fetchFullLinkedField = fetchFullLinkedField;
	}
}
