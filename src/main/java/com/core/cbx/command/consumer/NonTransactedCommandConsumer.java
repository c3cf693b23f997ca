/*
 * Drains the JMS queue of a command type and turns each message's XML back into a Command through
 * CommandQueueModel.
 */
package com.core.cbx.command.consumer;

import com.core.cbx.command.CommandQueueModel;
import com.core.cbx.command.entity.Command;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.jms.JmsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Retrieves the commands that NonTransactedCommandProducer sent.
 */
public final class NonTransactedCommandConsumer {
    private static final NonTransactedCommandConsumer INSTANCE = new NonTransactedCommandConsumer();

    private NonTransactedCommandConsumer() {
    }

    public static NonTransactedCommandConsumer getInstance() {
        return INSTANCE;
    }

    /**
     * Takes every command of the type that is waiting, oldest first.
     */
    public List<Command> retrieveAll(String commandType) throws DataException {
        // An empty queue gives an empty list, not null; each XML text is parsed in the order
        // receiveAll returns it.
        List<Command> commands = new ArrayList<Command>();
        for (String commandXml : JmsModel.receiveAll(commandType)) {
            commands.add(CommandQueueModel.fromCommandXml(commandXml));
        }
        return commands;
    }
}
