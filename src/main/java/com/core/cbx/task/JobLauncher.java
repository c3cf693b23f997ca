/*
 * Runs one named scheduled job as a standalone process. After starting Spring and the platform,
 * with distributed and entity caches off by default, it loads the Scheduler record named by the
 * first argument, refuses to run if that record is already active, then marks it active with start
 * time and host in its own transaction. A shutdown hook later marks it inactive with an end time,
 * and the job itself is the handler class named in the record, driven through init, process and
 * destory. Each startup, lookup and status-update failure ends the process with status -1.
 */
package com.core.cbx.task;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.startup.BaseStartUp;
import com.core.cbx.task.handler.ScheduledHandlerImpl;
import com.core.cbx.transaction.TransactionManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.UserTransaction;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class JobLauncher {
    private static final CNTLogger LOGGER = LogFactory.getLogger(JobLauncher.class);

    /**
     * Values of the Scheduler status field; active marks a run in progress and blocks a second
     * launch with the same name.
     */
    private static final String STATUS_ACTIVE = "active";
    private static final String STATUS_INACTIVE = "inactive"; 

    private JobLauncher() {}

    private static void printUsage() {
        LOGGER.info("Usage: java com.core.cbx.task.JobLauncher <Handler name> <other parameters>");
    }

    /**
     * args[0] is the Scheduler name; the whole array, including that name, is later passed to the
     * handler under the context key args.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            printUsage();
            System.exit(-1);
        }

        try {
        	//Spring context
			try {
				// The context is built only for its side effects and is not kept; a failure here
				// exits before platform startup.
				new ClassPathXmlApplicationContext("classpath*:spring/*.xml");
			} catch(Exception e) {
				LOGGER.fatal("Init Spring Context", "Error in lauching job.0", e);
                System.exit(-1);
			}
        	
            // Each of these three properties is defaulted to true only when not already set, so -D
            // values on the command line win; all are set before BaseStartUp.run is called.
            String isDisableDistributedCache = System.getProperty("system.disableDistributedCache");
            if(StringUtils.isEmpty(isDisableDistributedCache)){
                System.setProperty("system.disableDistributedCache",  String.valueOf(true));
            }
        	String isDisableEntityCache = System.getProperty("system.disableEntityCache");
            if(StringUtils.isEmpty(isDisableEntityCache)){
                System.setProperty("system.disableEntityCache", String.valueOf(true));
            }
            
            String isBackendProcess = System.getProperty("cbx.backendProcess");
            if(StringUtils.isEmpty(isBackendProcess)){
                System.setProperty("cbx.backendProcess", String.valueOf(true));
            }
            
            BaseStartUp.run();
            LOGGER.debug("Job laucher started up");

            // Called after BaseStartUp.run, which ends its own temporary login before returning.
            TaskModel.backendLogin();

            LOGGER.debug("Job laucher backend logined");
        } catch (Throwable e) { // Catching the throwable, not exception. Errors out of memory or so are also capable.
            LOGGER.fatal("Exception", "Error in starting up", e);
            System.exit(-1);
        }

        DynamicEntity scheduler = null;

        try { 
            LOGGER.debug("Load scheduler definition");
            Criterion criterion = new Criterion("Scheduler");
            criterion.addRestriction(Restriction.eq("name", args[0]));
            // A missing record leaves scheduler null, which is handled below rather than here.
            scheduler = DynamicEntityModel.findUniqueBy(criterion, true); 
        } catch(Throwable e) { // Catching the throwable, not exception. Errors out of memory or so are also capable.
            LOGGER.fatal("Exception", "Fail to load job definition", e);
            System.exit(-1);
        }

        if(scheduler == null) {
            LOGGER.error("Empty scheduler", "Not found scheduler by name : " + args[0]);
            System.exit(-1);
        } else if(StringUtils.equalsIgnoreCase((String) scheduler.get("status"), STATUS_ACTIVE)){
            LOGGER.info("The previous job is still running.");
            System.exit(-1);
        }

        LogFactory.registerUserDomainForLogger(scheduler.getDomainId());

        Map<String, Object> context = new HashMap<String, Object>();
        // Handlers see the previous start time; a record with no lastStartOn gets the fixed
        // default date built here.
        context.put("lastStartOn", scheduler.getDateTime("lastStartOn", DateTime.forDateOnly(2000, 1, 2)));

        UserTransaction utx = null;
        try {
            // Status, start time and host are committed in one transaction before the handler
            // runs, so the record reads as active while this job works; on any failure the
            // transaction is rolled back and the process exits.
            utx = TransactionManager.getUserTransaction();
            TransactionManager.begin(utx);

            InetAddress addr = InetAddress.getLocalHost();
            String ipAddr = addr.getHostAddress();
            String hostname = addr.getHostName();
            
            LOGGER.debug("Update scheduler status to active");
            scheduler.putValue("status", STATUS_ACTIVE);

            DateTime now = DateTime.now();
            scheduler.putValue("lastStartOn", now);
            scheduler.putValue("updatedOn", now);

            // The same instant is stored as lastStartOn and handed to the handler as
            // currentStartOn, so the next run receives it as its lastStartOn.
            context.put("currentStartOn", now);
            
            LOGGER.debug("Update scheduler last start on " + now);
            
            scheduler.putValue("lastRunByName", hostname);
            scheduler.putValue("lastRunByAddr", ipAddr);
            LOGGER.debug("Update scheduler LAST_RUN_BY_NAME " + hostname);
            LOGGER.debug("Update scheduler LAST_RUN_BY_ADDR " + ipAddr);
            
            DynamicEntityModel.saveEntity(scheduler);
            TransactionManager.commit(utx);
            
        } catch(Throwable e) { // Catching the throwable, not exception. Errors out of memory or so are also capable.
            try { TransactionManager.rollback(utx);} catch(Throwable e1) { LOGGER.error("000001", "Error during rollback", e1); }
            LOGGER.fatal("Exception", "Error in lauching job.1", e);
            System.exit(-1);
        }

        // Register the shutdown hook that marks the scheduler inactive
        Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(scheduler));

        // Process the job
        String className = (String)scheduler.get("className");
        LOGGER.debug("Job implementation class: " + className);
        ScheduledHandlerImpl scheduledHandlerImpl = null;
        
		try {
			// The record's className must name a ScheduledHandlerImpl with an accessible
			// no-argument constructor; otherwise lookup, newInstance or the cast throws, and
			// handlerError is skipped because the handler is still null.
			Class<?> handlerClass = ClassUtils.getClass(className);
			scheduledHandlerImpl = (ScheduledHandlerImpl)handlerClass.newInstance();
			context.put("args", args);
			scheduledHandlerImpl.init(scheduler, context);
			scheduledHandlerImpl.process();
			scheduledHandlerImpl.destory();
		} catch(Exception e) {
            LOGGER.fatal("Exception", "Error in lauching job.2", e);
            if (scheduledHandlerImpl != null) {
           	    scheduledHandlerImpl.handlerError();
            }
        }
		
        // Exits with status 0 whether or not the handler failed; exiting runs the shutdown hook,
        // which marks the scheduler inactive.
        System.exit(0); // Trigger the shutdown hook
    }

    /**
     * Saves the end time and inactive status in a new transaction at JVM shutdown, using the same
     * entity instance the launch updated. Failures are rolled back and logged.
     */
    static class ShutdownHookThread extends Thread {
        private final DynamicEntity scheduler;
        ShutdownHookThread(DynamicEntity entity) {
            this.scheduler = entity;
        }
        @Override
        public void run() {
            UserTransaction utx = null;
            try {
                utx = TransactionManager.getUserTransaction();
                TransactionManager.begin(utx);

                DateTime now = DateTime.now();

                scheduler.putValue("lastEndOn", now);
                scheduler.putValue("updatedOn", now);
                scheduler.put("status", STATUS_INACTIVE);

                DynamicEntityModel.saveEntity(scheduler);
                TransactionManager.commit(utx);
            } catch(Throwable e) {
                try { TransactionManager.rollback(utx);} catch(Throwable e1) { LOGGER.error("000001", "Error during rollback", e1); }
                LOGGER.fatal("Exception", "Error in lauching job.3", e);
            }
        }
    }
}
