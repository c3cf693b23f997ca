/*
 * Stores serialized snapshots of dynamic entities as document revisions and reads them back.
 * saveDocRevision builds a SerializedEntity with a new UUID, the target entity name, id and
 * revision, the serialized bytes and the current user's domain, and saves it through the mapper.
 * For entities that are not full, it also sends a "Revision" command that carries the content.
 * loadEntityByRevision reads a stored revision and deserializes it, and updateDocRevision rewrites
 * an existing record. Each public method opens its own connection and closes it in a finally
 * block.
 */
package com.core.cbx.data.revision;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.revision.mapper.DocRevisionMapper;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public final class DocRevisionModel {

	private static final CNTLogger LOGGER = LogFactory.getLogger(DocRevisionModel.class);

	private DocRevisionModel() {
	}

	public static SerializedEntity saveDocRevision(final DynamicEntity entity) throws DataException {
		// A null entity or a blank id returns null without touching the database, so callers must
		// handle a null result.
		if (null == entity || StringUtils.isBlank(entity.getId())) {
			return null;
		}

		// Revisions are kept only for entity types with revision checking enabled; other types
		// also yield null.
		if (!DynamicEntityModel.isRevisionCheckingEnabled(entity.getEntityName())) {
			return null;
		}

		SerializedEntity serializedEntity = new SerializedEntity();
		serializedEntity.setId(UUIDGenerator.getUUID());
		serializedEntity.setTargetEntity(entity.getEntityName());
		serializedEntity.setTargetId(entity.getId());
		serializedEntity.setTargetRevision(entity.getRevision());

		// Serialization happens before a connection is opened, so a serialization failure never
		// holds a connection.
		final byte[] serializedContent = SerializationManager.serialize(entity);

		serializedEntity.setSerializedContent(serializedContent);
		serializedEntity.setDomainId(AuthenticationUtil.getUserCurrentDomainId());

		serializedEntity.setFullEntity(entity.isFullEntity());

		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			DocRevisionMapper docRevisionMapper = getDocRevisionMapper(conn);
			docRevisionMapper.saveDocRevision(serializedEntity);

			// The command goes out only after the record is saved, so a save that throws never
			// sends a message.
			if (!entity.isFullEntity()) {
				putRevisionCommand(serializedEntity);
			}

		} finally {
			// Runs even when the save or the send throws, so the connection is always released.
			DBUtility.close(conn);
		}

		return serializedEntity;
	}

	public static DynamicEntity loadEntityByRevision(final String entityName, final String id, final int revision)
			throws DataException {
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			DocRevisionMapper docRevisionMapper = getDocRevisionMapper(conn);
			SerializedEntity serializedEntity = docRevisionMapper.loadDocRevision(entityName, id, revision);
			return SerializationManager.deserialize(serializedEntity);
		} finally {
			DBUtility.close(conn);
		}
	}

	public static void updateDocRevision(final SerializedEntity serializedEntity) throws DataException {
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			getDocRevisionMapper(conn).updateDocRevision(serializedEntity);
		} finally {
			DBUtility.close(conn);
		}

	}

	/**
	 * The command's reference is the revision record id and reference1 is the target entity id,
	 * and its single payload is the Base64 text of the serialized bytes. A failed send is only
	 * logged, so saveDocRevision still returns the saved revision.
	 */
	private static void putRevisionCommand(final SerializedEntity serializedEntity) throws DataException {
		Command command = new Command();
		command.setId(UUIDGenerator.getUUID());
		command.setCommandType("Revision");
		command.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
		command.setLoginId(AuthenticationUtil.getUser().getUsername());
		command.setReference(serializedEntity.getId());
		command.setReference1(serializedEntity.getTargetId());

		List<String> payloads = new ArrayList<String>();
		payloads.add(Base64.encodeBase64String(serializedEntity.getSerializedContent()));

		command.setPayloads(payloads);
		try {
			CommandProducer.getInstance().send(command);
		} catch (Exception e) {
			LOGGER.error("putRevisionCommand()", "can not send message", e);
		}
	}

	private static DocRevisionMapper getDocRevisionMapper(Connection conn) throws DataException {
		return DaoFactory.getMapper(conn, DocRevisionMapper.class);
	}
}
