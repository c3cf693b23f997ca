/*
 * Builds one CommandMessageListener per command handler class, starts them, then keeps the calling
 * thread waiting until stop. init sets the singleton's listener list and launcher name, so it must
 * run before start, and a second init appends more listeners. sleepForever blocks on a latch with
 * one count, which stop releases after it closes the JMS factory.
 */
package com.core.cbx.command;

import com.core.cbx.command.handler.CommandHandler;
import com.core.cbx.command.listener.CommandMessageListener;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.jms.JmsFactory;
import com.core.cbx.util.ClassFinder;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The command listeners of a Launcher instance: one per handler, listening to the commands of
 * the handler's COMMAND_TYPE. A handler is named by its class, in the package
 * com.core.cbx.command.handler unless the name is a full class name; no names means every
 * handler of that package.
 */
public final class ListenerManager {
    private static final CNTLogger LOGGER = LogFactory.getLogger(ListenerManager.class);
    private static final String HANDLER_PACKAGE = "com.core.cbx.command.handler";
    private static final ListenerManager INSTANCE = new ListenerManager();
    private final List<CommandMessageListener> listeners = new ArrayList<CommandMessageListener>();
    /**
     * With one count, a single stop call frees every thread waiting in sleepForever, and later
     * calls change nothing.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);
    private String listenerName;

    private ListenerManager() {
    }

    public static ListenerManager getInstance() {
        return INSTANCE;
    }

    public void init(String listenerName, List<String> handlerNames) throws DataException {
        this.listenerName = listenerName;
        for (String name : handlerNames != null ? handlerNames : findHandlerNames()) {
            // A bare name such as "FooHandler" becomes com.core.cbx.command.handler.FooHandler; a
            // name with a dot is only trimmed and used as it is.
            String className = name.contains(".") ? name.trim() : HANDLER_PACKAGE + "." + name.trim();
            try {
                Class<?> handlerClass = Class.forName(className);
                // COMMAND_TYPE must be a public static field; get(null) reads it without an
                // instance, and a value that is not a String fails the cast here.
                String commandType = (String) handlerClass.getField("COMMAND_TYPE").get(null);
                listeners.add(new CommandMessageListener(
                        (CommandHandler) handlerClass.getDeclaredConstructor().newInstance(), commandType));
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new DataException("070040", "Not a command handler: " + name, e);
            }
        }
    }

    private static List<String> findHandlerNames() throws DataException {
        List<String> names = new ArrayList<String>();
        try {
            for (String className : ClassFinder.findClassNames(HANDLER_PACKAGE, "Handler")) {
                Class<?> handlerClass = Class.forName(className);
                // Keeps only concrete CommandHandler classes, which leaves out interfaces and
                // abstract bases such as CommandHandlerImp. init uses the returned full names as
                // they are because they contain dots.
                if (CommandHandler.class.isAssignableFrom(handlerClass) && !handlerClass.isInterface()
                        && !Modifier.isAbstract(handlerClass.getModifiers())) {
                    names.add(className);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new DataException("070041", "Cannot find the command handlers", e);
        }
        return names;
    }

    public void start() throws DataException {
        for (CommandMessageListener listener : listeners) {
            CommandQueueModel.startCommandMessageListener(listener);
            LOGGER.info(listenerName + " listens to the " + listener.getCommandType() + " commands");
        }
    }

    /**
     * Blocks until stop.
     */
    public void sleepForever() throws InterruptedException {
        stopped.await();
    }

    /**
     * Stops every listener; nothing happens when none was started.
     */
    public void stop() throws DataException {
        JmsFactory.getInstance().close();
        stopped.countDown();
    }
}
