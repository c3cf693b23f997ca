/*
 * Thin data-access layer for the serialization table. Each method asks DaoFactory for a
 * connection, binds a SerializationMapper to it, runs a single mapper statement and closes the
 * connection in finally. No state is kept between calls, and a DataException from getting the
 * connection or the mapper propagates to the caller.
 */
package com.core.cbx.data.serializer;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.data.serializer.mapper.SerializationMapper;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

import java.sql.Connection;

public final class SerializationModel {

    private SerializationModel() {
    }

    /**
     * Inserts the row as given; the caller must set the id, target fields, content and timestamps
     * beforehand.
     */
    public static void createSerializedEntity(SerializedEntity serializedEntity) throws DataException {

        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            getSerializerMapper(conn).createSerializedEntity(serializedEntity);
        }
        finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Returns whatever the mapper finds for the entity name and id; SerializationManager treats a
     * null result as nothing stored.
     */
    public static SerializedEntity getSerializedEntity(String entityName, String entityId) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            return getSerializerMapper(conn).getSerializedEntity(entityName, entityId);
        }
        finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Updates an existing row; SerializationManager replaces rows by delete and create instead of
     * calling this.
     */
    public static void updateSerializedEntity(SerializedEntity serializedEntity) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            getSerializerMapper(conn).updateSerializedEntity(serializedEntity);
        }
        finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Deletes by target entity name and id, the same key that put and remove use.
     */
    public static void deleteSerializedEntity(String targetEntity, String targetId) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            getSerializerMapper(conn).deleteSerializedEntity(targetEntity, targetId);
        }
        finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Deletes by the row's own id, the UUID set on each put, not by target.
     */
    public static void deleteSerializedEntity(String id) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            getSerializerMapper(conn).deleteSerializedEntityById(id);
        }
        finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Builds a mapper bound to the given connection, so its statements run on that connection.
     */
    private static SerializationMapper getSerializerMapper(Connection conn) throws DataException {
        return DaoFactory.getMapper(conn, SerializationMapper.class);
    }

	public static void deleteSerializedEntityByDaysBefore(
			long cleanUpSerializedEntityDaysBefore) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            getSerializerMapper(conn).deleteSerializedEntityByDaysBefore(cleanUpSerializedEntityDaysBefore);
        }
        finally {
            DBUtility.close(conn);
        }
	}
}
