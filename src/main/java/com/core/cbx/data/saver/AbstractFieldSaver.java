package com.core.cbx.data.saver;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.EntityDaoHelper;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.sql.Connection;
import java.util.Collection;

/**
 * Saves the records held in some fields of a batch of records of one entity, on one connection.
 */
public abstract class AbstractFieldSaver {
	/**
	 * getClass() runs per instance, so the logger is named after the concrete subclass.
	 */
	protected final CNTLogger logger = LogFactory.getLogger(getClass());
	protected final Connection connection;
	protected final EntityDefinition entityDef;

	protected AbstractFieldSaver(Connection conn, EntityDefinition entityDef) {
		this.connection = conn;
		this.entityDef = entityDef;
	}

	/**
	 * Subclasses choose which fields of these records to save, always on the connection given at
	 * construction.
	 */
	public abstract void save(Collection<? extends DynamicEntity> entities) throws DataException;

	/**
	 * Inserts, updates or deletes each record as its flags say, with its own children.
	 */
	protected void saveEntities(String entityName, Collection<? extends DynamicEntity> entities) throws DataException {
		logger.debug("Saving " + entities.size() + " " + entityName + " entities");
		// Records are saved one at a time in iteration order. A failure stops the loop, and the
		// records before it are already written on the connection.
		for (DynamicEntity entity : entities) {
			EntityDaoHelper.saveEntity(connection, entity);
		}
	}
}
