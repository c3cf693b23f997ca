/*
 * Takes every queued command for "instantNotification" from the shared non-transacted consumer and
 * saves each usable one as a new InstantNotification entity. A command's payloads are read by
 * position: first the user id, then the title, then the content. The notification's publish time
 * is the command's issue time, and it starts with shown set to false.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ReceiveInstantNotification;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.command.consumer.NonTransactedCommandConsumer;
import com.core.cbx.command.entity.Command;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReceiveInstantNotificationAction extends BaseAction<ReceiveInstantNotification>{
	private final NonTransactedCommandConsumer consumer;
	
	public ReceiveInstantNotificationAction(){
		// The consumer is the shared instance, taken once when the action is constructed.
		consumer = NonTransactedCommandConsumer.getInstance();
	}
	
	@Override
	protected void process(ReceiveInstantNotification actionContext) throws ActionException {
		try{
			List<Command> commands = consumer.retrieveAll("instantNotification");
			
			if(CollectionUtils.isNotEmpty(commands)){
				for(Command command: commands){
					List<String> payLoads = command.getPayloads();
					
					// Commands with no payloads or a blank first payload, the user id, are skipped
					// without error.
					if(CollectionUtils.isNotEmpty(payLoads) && !StringUtils.isBlank(payLoads.get(0))){
						DynamicEntity instantNotification = DynamicEntityModel.createDynamicEntity("InstantNotification");
						instantNotification.putValue("userId", payLoads.get(0));
						instantNotification.putValue("title", payLoads.get(1));
						instantNotification.putValue("content", payLoads.get(2));
						instantNotification.putValue("publishOn", command.getIssuedOn());
						instantNotification.putValue("shown", false);
									
						DynamicEntityModel.saveEntity(instantNotification);	
					}
				}
			}
		}catch(DataException e){
			// A failed save stops the loop at that command and is reported as an ActionException
			// wrapping the DataException.
			throw new ActionException("ReceiveInstantNotificationAction.process()", "Failed to save InstantNotification", e);
		}
	}
}
