/*
 * Records each command as a pending CommandLog, turns it into XML and sends it to the JMS queue
 * named by its type, with the log id as a message property. With no current transaction the send
 * happens at once. Inside a transaction, a synchronization sends the same text only when that
 * transaction commits.
 */
package com.core.cbx.command.producer;

import com.core.cbx.command.CommandQueueModel;
import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.jms.JmsModel;
import com.core.cbx.transaction.TransactionManager;

import java.util.Collections;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import org.apache.commons.lang.StringUtils;

/**
 * Sends commands to the listener of their type. Each command gets a CommandLog record (status
 * "pending"), whose id travels as the JMS property commandLogId; inside a transaction the command
 * is sent only once that transaction has committed.
 */
public final class CommandProducer {
    private static final CNTLogger LOGGER = LogFactory.getLogger(CommandProducer.class);
    private static final CommandProducer INSTANCE = new CommandProducer();

    private CommandProducer() {
    }

    public static CommandProducer getInstance() {
        return INSTANCE;
    }

    public void send(final Command command) throws DataException {
        // A caller-set id is kept; only a blank one gets a fresh UUID, and the command object
        // itself is changed.
        if (StringUtils.isBlank(command.getId())) {
            command.setId(UUIDGenerator.getUUID());
        }
        if (command.getIssuedOn() == null) {
            command.setIssuedOn(DateTime.now());
        }
        DynamicEntity commandLog = DynamicEntityModel.createDynamicEntity("CommandLog");
        commandLog.setDomainId(command.getDomainId());
        commandLog.put("commandId", command.getId());
        commandLog.put("commandType", command.getCommandType());
        commandLog.put("reference", command.getReference());
        commandLog.put("issuedOn", command.getIssuedOn());
        commandLog.put("status", "pending");
        // Saved before sending, so commandLog.getId() can fill the commandLogId property below.
        DynamicEntityModel.saveEntity(commandLog);

        // The XML is built now, so later changes to the command object do not alter what is sent
        // after commit.
        final String commandXml = CommandQueueModel.toCommandXml(command);
        final Map<String, String> properties = Collections.singletonMap("commandLogId", commandLog.getId());
        Transaction transaction = TransactionManager.getTransaction();
        // With no transaction the message goes out at once, and a failure reaches the caller as a
        // DataException.
        if (transaction == null) {
            JmsModel.send(command.getCommandType(), false, commandXml, properties);
            return;
        }
        try {
            transaction.registerSynchronization(new Synchronization() {
                @Override
                public void beforeCompletion() {
                    // the command goes after the commit
                }

                @Override
                public void afterCompletion(int status) {
                    // Only a commit sends; a rollback or any other end status drops the command.
                    if (status == Status.STATUS_COMMITTED) {
                        try {
                            JmsModel.send(command.getCommandType(), false, commandXml, properties);
                        } catch (DataException e) {
                            LOGGER.error(e.getErrorCode(), "Failed to send command " + command.getId(), e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            throw new DataException("070030", "Cannot send command " + command.getId() + " with the transaction", e);
        }
    }
}
