/*
 * A JMS listener turns each incoming text or bytes message into a Command and hands it, with the
 * message properties, to one CommandHandler inside a user transaction. For each message it first
 * makes sure a backend login is in place, then reads the body, builds a context map from the
 * properties, parses the command XML, and calls start() and process() on the handler. On success
 * it marks the command log named by the context's commandLogId entry as complete and commits. On
 * any throwable it rolls back, calls handlerError() and, when that command log is found, attaches
 * an error record that is saved in a second transaction once the first has ended. Errors are
 * logged rather than thrown out of onMessage.
 */
package com.core.cbx.command.listener;

import com.core.cbx.command.CommandQueueModel;
import com.core.cbx.command.entity.Command;
import com.core.cbx.command.handler.CommandHandler;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.jms.JMSUtility;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.task.TaskModel;
import com.core.cbx.transaction.TransactionManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.transaction.UserTransaction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class CommandMessageListener implements MessageListener {

    /**
     * The domain id the thread must be in; any other current domain triggers a fresh backend
     * login.
     */
    private static final String DOMAIN_BACKEND = "backend";
    private static final String ENCODING_UTF_8 = "UTF-8";

    private static final CNTLogger LOGGER = LogFactory.getLogger(CommandQueueModel.class);
    private final CommandHandler commandHandler;
    private final String commandType;
    /**
     * Starts true so the first message always logs in, even when the current domain already reads
     * backend.
     */
    private boolean isFirstTimeNeedLogin = true;

    /**
     * @param commandHandler
     */
    public CommandMessageListener(CommandHandler commandHandler, String commandType) {
        // Both arguments are required; an empty commandType is rejected the same way as null.
        if (commandHandler == null) {
            throw new IllegalArgumentException("commandHandler should not be null");
        }

        if (StringUtils.isEmpty(commandType)) {
            throw new IllegalArgumentException("commandType should not be null");
        }

        this.commandHandler = commandHandler;
        this.commandType = commandType;
    }

    public String getCommandType() {
        return commandType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    @Override
    public void onMessage(Message message) {
        // Declared outside the inner try so that the catch block and the later save step can reach
        // the context, the transaction and the command log.
        Map<String, Object> context = null;
        UserTransaction utx = null;
        DynamicEntity commandLog = null;
        boolean hasError = false;
        StringWriter sw = null;
        try {
            // A login failure skips the inner try entirely and lands in the outer catch, so no
            // rollback, handlerError or command log update happens for that message.
            loginAsBackend();
            try {
                String messageContent = StringUtils.EMPTY;
                // A null message is taken as the listener shutting down and is only logged.
                if (message != null) {
                    LOGGER.debug(commandType + " onMessage(): " + JMSUtility.messageToString(message));
                    if (message instanceof TextMessage) {
                        TextMessage textMessage = (TextMessage) message;
                        messageContent = textMessage.getText();
                    } else if (message instanceof BytesMessage) {
                        // Reads in 1024-byte chunks until readBytes returns -1, then decodes the
                        // whole body as UTF-8 in one step.
                        byte[] b = new byte[1024];
                        int len = -1;
                        BytesMessage bytesMessage = (BytesMessage) message;
                        // collect all bytes first so multi-byte characters are not split between chunks
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        while ((len = bytesMessage.readBytes(b)) != -1) {
                            buffer.write(b, 0, len);
                        }
                        messageContent = new String(buffer.toByteArray(), ENCODING_UTF_8);
                    } else {
                        LOGGER.error("070024", "Unsupported message type.");
                        throw new DataException("070024", "Unsupported message type.");
                    }

                    // Each JMS property is copied under its own name, and the raw body is then put
                    // under originalMessage, replacing any property with that name.
                    context = new HashMap<String, Object>();
                    Enumeration<?> enumeration = message.getPropertyNames();

                    while (enumeration.hasMoreElements()) {
                        String propertyName = ObjectUtils.toString(enumeration.nextElement());
                        Object propertyObj = message.getObjectProperty(propertyName);
                        context.put(propertyName, propertyObj);
                    }

                    context.put("originalMessage", messageContent);

                    Command command = CommandQueueModel.fromCommandXml(messageContent);
                    // Ties logging to the command's domain before any transactional work starts.
                    LogFactory.registerUserDomainForLogger(command.getDomainId());
                    // Start transaction
                    utx = TransactionManager.getUserTransaction();
                    // The command log status update shares this transaction with the handler call,
                    // and the commit happens only after both succeed.
                    TransactionManager.begin(utx);
                    commandHandler.start();
                    commandHandler.process(command, context);

                    // Read after process returns, so an id placed in the context during processing
                    // is seen here.
                    String commandLogId = (String) context.get("commandLogId");
                    if (StringUtils.isNotEmpty(commandLogId)) {
                        // Update commandLog entity
                        TaskModel.updateCommandLogStatus(commandLogId, "complete");
                    }
                    TransactionManager.commit(utx);
                    LOGGER.debug("Processed command message on type " + commandType);
                } else {
                    LOGGER.debug("Listener is shutting down....");
                }
            } catch (Throwable e) {
                LOGGER.error("070025", "On message error.1", e);
                // Rollback errors are logged and swallowed so that handlerError and the command
                // log update still run; utx is still null if the failure came before the
                // transaction was obtained.
                try {
                    // Rollback transaction
                    TransactionManager.rollback(utx);
                } catch (Throwable ex) {
                    LOGGER.error("onMessage()", "Error in rollback.1", ex);
                }

                hasError = true;

                try {
                    commandHandler.handlerError();
                } catch (Throwable ex) {
                    LOGGER.error("070025", "On message error.2", ex);
                }

                String commandLogId = null;

                // The context is null when the failure happened before the property map was built,
                // for example with an unsupported message type; then no command log is updated.
                if (context != null) {
                    commandLogId = (String) context.get("commandLogId");
                }

                if (StringUtils.isNotEmpty(commandLogId)) {
                    // Update commandLog entity
                    Criterion criterion = new Criterion("CommandLog");
                    criterion.addRestriction(Restriction.eq("id", commandLogId));
                    // If no CommandLog has this id, commandLog stays null and the failure is only
                    // logged.
                    commandLog = DynamicEntityModel.findUniqueBy(criterion, false);
                }

                // The changes are made in memory only; saving waits until the outer try has
                // finished.
                if (commandLog != null) {
                    // Update entity
                    commandLog.put("status", "error");
                    List<DynamicEntity> commandErrorList = (List<DynamicEntity>) commandLog.get("commandError");

                    // A log with no earlier errors gets a new list; otherwise the new error is
                    // appended to the ones already there.
                    if (commandErrorList == null) {
                        commandErrorList = new ArrayList<DynamicEntity>();
                    }

                    DynamicEntity commandError = DynamicEntityModel
                            .createDynamicEntity("CommandError");
                    commandError.put("errorCode", "01070025");
                    commandError.put("errorMessage", e.getMessage());
                    commandError.put("severity", 1);
                    sw = new StringWriter();
                    // The full stack trace goes into both the exception and stacktrace fields, and
                    // the error code is fixed at 01070025 whatever the cause.
                    e.printStackTrace(new PrintWriter(sw));
                    String stackTrace = sw.toString();
                    commandError.put("exception", stackTrace);
                    commandError.put("stacktrace", stackTrace);
                    commandErrorList.add(commandError);
                    commandLog.put("commandError", commandErrorList);
                } else {
                    LOGGER.error("onMessage()", "Encounter error but not found related command log");
                }
            }
        } catch (Throwable e) {
            LOGGER.error("onMessage()", "On message error.3", e);
        } finally {
            // sw stays null unless an error record was built, and closeQuietly accepts null.
            IOUtils.closeQuietly(sw);
        }

        try {
            // The error record is saved in a new transaction begun on the same utx after the
            // failed one was rolled back, so the error status is written separately from the
            // command's own work.
            if (hasError && commandLog != null) {
                TransactionManager.begin(utx);
                DynamicEntityModel.saveEntity(commandLog);
                TransactionManager.commit(utx);
            }
        } catch (Throwable e) {
            try {
                // Rollback transaction
                TransactionManager.rollback(utx);
            } catch (Throwable ex) {
                LOGGER.error("onMessage()", "Error in rollback.2", ex);
            }

            LOGGER.error("onMessage()", "On message error.4", e);
        }
    }

    private void loginAsBackend() throws SystemException {
        String userCurrentDomainId = AuthenticationUtil.getUserCurrentDomainId();
        // The flag forces only the first call; after that, a login happens only when the current
        // domain differs from backend.
        if (isFirstTimeNeedLogin || !DOMAIN_BACKEND.equals(userCurrentDomainId)) {
            LOGGER.debug(String.format("Login as backend: isFirstTimeNeedLogin=%1$s, userCurrentDomainId=%2$s",
                    isFirstTimeNeedLogin, userCurrentDomainId));
            TaskModel.backendLogin();
            // Cleared only after backendLogin returns, so a failed login is tried again on the
            // next message.
            isFirstTimeNeedLogin = false;
        }
    }
}
