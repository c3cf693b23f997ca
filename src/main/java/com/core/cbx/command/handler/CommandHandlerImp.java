/*
 * Logs each call of the handler interface under the concrete subclass's name and passes process on
 * to processMessage, which subclasses write. start and handlerError only log unless a subclass
 * overrides them.
 */
package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;

import java.util.Map;

/**
 * Base of the command handlers: a handler implements processMessage and names its command type
 * in a constant COMMAND_TYPE.
 */
public abstract class CommandHandlerImp implements CommandHandler {
    /**
     * getClass() gives the runtime subclass, so each handler logs under its own class name.
     */
    protected final CNTLogger logger = LogFactory.getLogger(getClass());

    @Override
    public void start() {
        logger.debug(getClass().getSimpleName() + " starts a command");
    }

    @Override
    public void process(Command command, Map<String, Object> context) throws DataException {
        logger.debug(getClass().getSimpleName() + " processes command " + command.getId());
        processMessage(command, context);
    }

    protected abstract void processMessage(Command command, Map<String, Object> context) throws DataException;

    @Override
    public void handlerError() {
        // Logged as a warning with the code "handlerError"; the failure itself is not passed in
        // here.
        logger.warn("handlerError", getClass().getSimpleName() + " failed to process a command");
    }
}
