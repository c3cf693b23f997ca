/*
 * Fetches all commands of the requested type from the non-transacted command consumer and stores
 * them on the action context under "resultSet". A DataException from the lookup is turned into an
 * ActionException by the shared exception handler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetNonTransactedCommand;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.command.consumer.NonTransactedCommandConsumer;
import com.core.cbx.command.entity.Command;
import com.core.cbx.data.exception.DataException;

import java.util.List;

public class GetNonTransactedCommandAction extends	BaseAction<GetNonTransactedCommand> {

	@Override
	protected void process(GetNonTransactedCommand actionContext)
			throws ActionException {
		try {
			NonTransactedCommandConsumer consumer = NonTransactedCommandConsumer.getInstance();
			
			// The list is stored exactly as the consumer returns it; no filtering or sorting
			// happens here.
			List<Command> commands = consumer.retrieveAll(actionContext.getCommandType());
			
			actionContext.setResult("resultSet", commands);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}

	}

}
