/*
 * Brings up the platform services in a fixed order for a standalone process: logging, a JTA log
 * name, database access, entity definitions, messages, configuration, caches, JMS, action
 * mappings, the doc version thread and optional JVM monitoring. Each step relies on those before
 * it, so moving a step can break later ones. Most of the sequence runs under a temporary system
 * login that is ended at the close, and a DataException from any step is rethrown as a
 * ConfigException.
 */
package com.core.cbx.startup;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.exception.ConfigException;
import com.core.cbx.conf.exception.ConfigExceptionHandler;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.FormattingProfileManager;
import com.core.cbx.data.cache.CacheLoaderManager;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.version.DocVersionHelper;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.jms.JmsFactory;
import com.core.cbx.logging.ReleaseLogManager;
import com.core.cbx.monitor.ExtendJvmTop;
import com.core.cbx.resource.service.SystemMessageManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AuthorizationUtil;

import org.apache.commons.lang.StringUtils;

public final class BaseStartUp {
    /**
     * Pattern given to DateTime.format to build a time-stamped JTA log base name when none was
     * supplied.
     */
    private static final String DATE_FORMAT_PATTERN = "YYYYMMDDhhmmss.ffffff";
    private static final String CBX_JTA_LOG_BASE_NAME = "cbx.JTALogBaseName";
    private static final String SYS_ENABLE_PERFORMANCE_MONITORING = "system.enablePerformanceMonitoring";
    private static final String SYS_PERFORMANCE_MONITORING_INTERVALS = "system.performanceMonitoringIntervals";
    private BaseStartUp() {}

    /**
     * Must be called once before any data or task code; the launchers call it after building the
     * Spring context. Exceptions other than DataException propagate unchanged, and the closing
     * temporary logout runs only when every step succeeds.
     */
    public static void run() throws ConfigException {
        try {
            // 1 -  Init common log factory
            LogFactory.getInstance().init(null);
            CNTLogger logger = LogFactory.getLogger(BaseStartUp.class);
            logger.info("Common LogFactory initialized successfully. ");

            // 2 - get the current jta log, if the JTALogBaseName is empty then create a new logName
            if(StringUtils.isEmpty(System.getProperty(CBX_JTA_LOG_BASE_NAME))){
                String jtaLogName = DateTime.now().format(DATE_FORMAT_PATTERN);
                System.setProperty(CBX_JTA_LOG_BASE_NAME, jtaLogName);
                logger.info("the current jta log name is: ["+jtaLogName +".log]");
            }

            // 3 - Init db connection
            DaoFactory.getInstance().init(null);
            logger.info("DaoFactory initialized successfully. ");
            
            // 4 - Init entity definition
            EntityDefManager.getInstance().init();
            logger.info("EntityDefManager initialized successfully. ");
            
            // 5 - temp login to the system
            AuthenticationUtil.systemTempLogin();
                        
            // 6 - initialize system message.
            SystemMessageManager.getInstance().miniInit();
            logger.info("Minimal System Message initialized successfully. ");
            
            // 7 - Init system config 
            SystemConfigManager.getInstance().init();
            logger.info("SystemConfigManager initialized successfully. ");
            
            // 8 - Init generic cache
            GenericCacheManager.getInstance().init(null);
            logger.info("GenericCacheManager initialized successfully. ");
            
            // 9 - init all system messages
            SystemMessageManager.getInstance().init();
            logger.info("SystemMessageManager initialized successfully. ");
            
            // 10 - Init logging data for later log record
            com.core.cbx.logging.LogFactory.getInstance().init(null);
            logger.info("com.core.cbx.logging.LogFactory initialized successfully. ");
            
            FormattingProfileManager.getInstance().init();
            logger.info("FormattingProfileManager initialized successfully");
            
            ReleaseLogManager.getInstance().init();
            logger.info("ReleaseLogManager initialized successfully");

            // Cache preloading is skipped for backend processes and when config sys.mode equals
            // dev in any letter case; a null sys.mode does not skip it.
            if(!AuthorizationUtil.isBackendProcess() && !StringUtils.equalsIgnoreCase(
                    SystemConfigManager.getInstance().getConfigValue("sys.mode", "/"), "dev")){
                CacheLoaderManager.getInstance().init();
                logger.info("CacheLoaderManager initialized successfully. ");
            }
            //13 - init JMS
            JmsFactory.getInstance().init();
            logger.info("JmsFactory initialized successfully. ");

            //14 - pre-cache all the action mappings
            ActionDispatcher.preCacheActionMapping();
            logger.info("ActionDispatcher pre-cached the action mappings.");
            
           // 17 - start the doc version thread.
            DocVersionHelper.startVersionThread();
            logger.info("Started Doc Version Thread.");

            // 18 - monitor
            String enableMonitoring = SystemConfigManager.getInstance().getConfigValue(SYS_ENABLE_PERFORMANCE_MONITORING, "/");
            // Monitoring starts only for the exact, case-sensitive value TRUE. The interval is
            // parsed as a double, so a missing or non-numeric value throws here, and that
            // exception is not caught by this method.
            if(StringUtils.equals(enableMonitoring, "TRUE")){
                String delay = SystemConfigManager.getInstance().getConfigValue(SYS_PERFORMANCE_MONITORING_INTERVALS, "/");
                ExtendJvmTop jvmTop = new ExtendJvmTop(Double.valueOf(delay));
                jvmTop.start();
                logger.info("Startup monitor.");
            }
            
          // temp logout from the system
            AuthenticationUtil.systemTempLogout();
            
        } catch (DataException e) {
            // The handler turns the DataException into the ConfigException that run declares.
            throw ConfigExceptionHandler.getInstance().handle(e);
        }
    }            
}
