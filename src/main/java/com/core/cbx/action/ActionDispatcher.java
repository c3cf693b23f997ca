/*
 * Maps context classes to shared action instances and runs them. preCacheActionMapping must run
 * first: it scans the action package and fills ACTIONS, which execute then reads. execute finds
 * the action by the context's exact class. It runs a Transactional action inside a UserTransaction
 * and wraps checked data and transaction failures as ActionExceptions.
 */
package com.core.cbx.action;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.transaction.TransactionManager;
import com.core.cbx.util.ClassFinder;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.lang.StringUtils;

/**
 * Runs actions by their context: the action of context com.core.cbx.action.actionContext.X is
 * com.core.cbx.action.XAction. The caller reads the results from the context.
 */
public final class ActionDispatcher {
    private static final CNTLogger LOGGER = LogFactory.getLogger(ActionDispatcher.class);
    private static final String ACTION_PACKAGE = "com.core.cbx.action";
    private static final String CONTEXT_PACKAGE = ACTION_PACKAGE + ".actionContext";
    /**
     * Keyed by full context class name; a concurrent map, so execute may read it from any thread.
     */
    private static final Map<String, Action<?>> ACTIONS = new ConcurrentHashMap<String, Action<?>>();

    private ActionDispatcher() {
    }

    /**
     * Makes an instance of every concrete action on the class path and maps its context class
     * name to it.
     */
    public static void preCacheActionMapping() {
        try {
            for (String className : ClassFinder.findClassNames(ACTION_PACKAGE, "Action")) {
                try {
                    Class<?> actionClass = Class.forName(className);
                    // Interfaces count as abstract under Modifier, so they are skipped along with
                    // abstract classes and classes not implementing Action.
                    if (Action.class.isAssignableFrom(actionClass) && !Modifier.isAbstract(actionClass.getModifiers())) {
                        // Example: LogoutAction gives Logout, so the key is
                        // com.core.cbx.action.actionContext.Logout; a later class with the same
                        // simple name replaces the mapping.
                        String contextName = StringUtils.removeEnd(actionClass.getSimpleName(), "Action");
                        ACTIONS.put(CONTEXT_PACKAGE + "." + contextName,
                                (Action<?>) actionClass.getDeclaredConstructor().newInstance());
                    }
                } catch (ReflectiveOperationException | LinkageError e) {
                    // A class that cannot be loaded or built without arguments is logged and
                    // skipped, and the scan goes on.
                    LOGGER.warn("preCacheActionMapping", "Skipped action " + className, e);
                }
            }
        } catch (IOException e) {
            // A failed scan leaves ACTIONS as it is, and execute refuses any context without a
            // mapping.
            LOGGER.error("preCacheActionMapping", "Cannot scan the actions", e);
        }
        LOGGER.info(ACTIONS.size() + " action mappings cached");
    }

    /**
     * Runs the action of the context. A Transactional action runs in one transaction, or joins
     * the one of the thread; a transaction it began is rolled back when it fails.
     */
    @SuppressWarnings("unchecked")
    public static void execute(BaseActionContext actionContext) throws ActionException {
        // The lookup uses the context's exact class, so a subclass of a mapped context has no
        // action unless its own name is mapped.
        Action<BaseActionContext> action = (Action<BaseActionContext>) ACTIONS.get(actionContext.getClass().getName());
        if (action == null) {
            throw new ActionException("010000", "No action for " + actionContext.getClass().getName());
        }
        if (!(action instanceof Transactional)) {
            action.execute(actionContext);
            return;
        }
        UserTransaction utx = null;
        try {
            utx = TransactionManager.getUserTransaction();
            if (utx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                // The thread already has a transaction, so the action joins it; utx becomes null
                // so the catch blocks pass null, not that transaction, to rollback.
                utx = null;
                action.execute(actionContext);
                return;
            }
            TransactionManager.begin(utx);
            action.execute(actionContext);
            TransactionManager.commit(utx);
        } catch (ActionException | RuntimeException e) {
            rollback(utx);
            throw e;
        } catch (DataException | javax.transaction.SystemException e) {
            rollback(utx);
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }
    }

    private static void rollback(UserTransaction utx) {
        // A failed rollback is only logged, so the caller sees the original failure.
        try {
            TransactionManager.rollback(utx);
        } catch (DataException e) {
            LOGGER.error(e.getErrorCode(), "Cannot roll back the action's transaction", e);
        }
    }
}
