/*
 * Starts a long-running command listener process. It builds the Spring context, marks the process
 * as backend unless that is already set, runs platform startup and backend login, then initializes
 * and starts the ListenerManager with an instance name and an optional handler list, and blocks in
 * sleepForever. When the blocking call ends or anything throws, the finally block stops the
 * listener and exits with status -1.
 */
package com.core.cbx.task;

import com.core.cbx.command.ListenerManager;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.exception.ConfigException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.startup.BaseStartUp;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class Launcher {
    private static final CNTLogger LOGGER = LogFactory.getLogger(Launcher.class); 
    
    private static final String COMMAND_START = "start";
    private static final String COMMAND_STOP = "stop";

    private Launcher() {}

    private static void printUsage() {
        LOGGER.info("Usage: java com.core.cbx.task.Launcher start <instance name> <comma separated handler names> <other parameters>");
    }

    public static void main(String[] args) {
    	// Needs start plus an instance name; anything else, including stop, only prints usage and
    	// returns.
    	if(args.length >= 2 && COMMAND_START.equals(args[0])) {
            try {
                //Spring context
    			try {
    				new ClassPathXmlApplicationContext("classpath*:spring/*.xml");
    			} catch(Exception e) {
    				LOGGER.fatal("Init Spring Context", "Error in lauching command listener.0", e);
                    System.exit(-1);
    			}
                
                String isBackendProcess = System.getProperty("cbx.backendProcess");
                if(StringUtils.isEmpty(isBackendProcess)){
                    System.setProperty("cbx.backendProcess", String.valueOf(true));
                }
                
                BaseStartUp.run();
                TaskModel.backendLogin();
                
                String listenerName = args[1];
                
                String handlerNameStr = null;
                // The handler list is optional: a missing or empty third argument leaves
                // handlerNames null, while "a,b" becomes [a, b], with empty pieces dropped by
                // StringUtils.split.
                if(args.length > 2) {
                	handlerNameStr = args[2];
                }

                List<String> handlerNames = null;
                if(StringUtils.isNotEmpty(handlerNameStr)) {
                	handlerNames = Arrays.asList(StringUtils.split(handlerNameStr, ","));
                }

                ListenerManager.getInstance().init(listenerName, handlerNames);
                ListenerManager.getInstance().start();
                ListenerManager.getInstance().sleepForever();
            } catch (DataException e) {
            	LOGGER.fatal("DataException", "Error in lauching command listener.1", e);
			} catch (ConfigException e) {
				LOGGER.fatal("ConfigException", "Error in lauching command listener.2", e);
			} catch(Exception e) { 
				LOGGER.fatal("ConfigException", "Error in lauching command listener.3", e);
			} finally {
				// Runs after any caught exception and if sleepForever returns; a DataException
				// from stop is logged and the exit with -1 still happens.
				try {
					ListenerManager.getInstance().stop();
				} catch (DataException e) {
					LOGGER.fatal("DataException", "Error in stopping command listener.4", e);
				} 

                System.exit(-1);
			}        		    						
    	} else {
    		printUsage();
    	}
    }   
}
