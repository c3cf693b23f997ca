/*
 * Fills in a missing id and issue time, then sends the command's XML straight to JmsModel with no
 * JMS properties. Its flag is true where CommandProducer passes false, and no CommandLog or
 * transaction hook is involved.
 */
package com.core.cbx.command.producer;

import com.core.cbx.command.CommandQueueModel;
import com.core.cbx.command.entity.Command;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.jms.JmsModel;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;

/**
 * Sends commands at once, whatever the transaction, to wait until NonTransactedCommandConsumer
 * retrieves them; they get no CommandLog.
 */
public final class NonTransactedCommandProducer {
    private static final NonTransactedCommandProducer INSTANCE = new NonTransactedCommandProducer();

    private NonTransactedCommandProducer() {
    }

    public static NonTransactedCommandProducer getInstance() {
        return INSTANCE;
    }

    /**
     * Changes the given command in place, keeping any id or issue time already set; a JMS failure
     * reaches the caller as a DataException.
     */
    public void send(Command command) throws DataException {
        if (StringUtils.isBlank(command.getId())) {
            command.setId(UUIDGenerator.getUUID());
        }
        if (command.getIssuedOn() == null) {
            command.setIssuedOn(DateTime.now());
        }
        JmsModel.send(command.getCommandType(), true, CommandQueueModel.toCommandXml(command),
                Collections.<String, String>emptyMap());
    }
}
