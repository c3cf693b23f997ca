package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.data.exception.DataException;

import java.util.Map;

/**
 * Handles the commands of one command type; CommandMessageListener calls start and process for
 * each command, in a transaction, and handlerError when they fail.
 */
public interface CommandHandler {

    /**
     * Called before process for each command.
     */
    void start();

    /**
     * The context holds the JMS properties of the message and the message text under
     * "originalMessage"; a "commandLogId" there is marked complete after success.
     */
    void process(Command command, Map<String, Object> context) throws DataException;

    /**
     * Takes no argument, so the failure itself is not passed to the handler.
     */
    void handlerError();
}
