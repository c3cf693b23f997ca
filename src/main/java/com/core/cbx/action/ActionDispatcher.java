package com.core.cbx.action;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.util.ClassFinder;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Runs actions by their context: the action of context com.core.cbx.action.actionContext.X is
 * com.core.cbx.action.XAction.
 */
public final class ActionDispatcher {
    private static final CNTLogger LOGGER = LogFactory.getLogger(ActionDispatcher.class);
    private static final String ACTION_PACKAGE = "com.core.cbx.action";
    private static final String CONTEXT_PACKAGE = ACTION_PACKAGE + ".actionContext";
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
                    if (Action.class.isAssignableFrom(actionClass) && !Modifier.isAbstract(actionClass.getModifiers())) {
                        String contextName = StringUtils.removeEnd(actionClass.getSimpleName(), "Action");
                        ACTIONS.put(CONTEXT_PACKAGE + "." + contextName,
                                (Action<?>) actionClass.getDeclaredConstructor().newInstance());
                    }
                } catch (ReflectiveOperationException | LinkageError e) {
                    LOGGER.warn("preCacheActionMapping", "Skipped action " + className, e);
                }
            }
        } catch (IOException e) {
            LOGGER.error("preCacheActionMapping", "Cannot scan the actions", e);
        }
        LOGGER.info(ACTIONS.size() + " action mappings cached");
    }
}
