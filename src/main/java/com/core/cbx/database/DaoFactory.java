package com.core.cbx.database;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.service.Settings;
import com.core.cbx.data.def.mapper.EntityDefinitionMapper;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.reporting.mapper.ReportingEntityDefinitionMapper;
import com.core.cbx.data.revision.mapper.DocRevisionMapper;
import com.core.cbx.data.serializer.mapper.SerializationMapper;
import com.core.cbx.system.data.mapper.ActionMapper;
import com.core.cbx.system.data.mapper.SystemMapper;
import com.core.cbx.transaction.TransactionManager;

import com.atomikos.jdbc.AtomikosDataSourceBean;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.LocalCacheScope;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.managed.ManagedTransactionFactory;
import org.apache.ibatis.type.ClobTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.h2.engine.Database;
import org.h2.engine.Session;
import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;
import org.h2.jdbcx.JdbcDataSource;

/**
 * The database: a JTA data source (connections taken inside a transaction join it) and the MyBatis
 * mappers bound to a connection.
 */
public final class DaoFactory {
    private static final CNTLogger LOGGER = LogFactory.getLogger(DaoFactory.class);
    private static final DaoFactory INSTANCE = new DaoFactory();
    private static final int MAX_COLUMN_NAME_LENGTH = 30;
    private static final int MAX_POOL_SIZE = 20;

    private AtomikosDataSourceBean dataSource;
    private SqlSessionFactory sqlSessionFactory;
    private final Set<String> preparedUrls = ConcurrentHashMap.newKeySet();

    private DaoFactory() {
    }

    public static DaoFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the database scripts and sets up the data source and the mappers. The settings (keys
     * db.url, db.user, db.password, db.scripts) come from the settings file when null.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public synchronized void init(Properties settings) throws DataException {
        if (sqlSessionFactory != null) {
            return;
        }
        String url = getSetting(settings, "db.url");
        String user = getSetting(settings, "db.user");
        String password = StringUtils.defaultString(getSetting(settings, "db.password"));
        runScripts(url, user, password, getSetting(settings, "db.scripts"));

        TransactionManager.getUserTransaction();
        JdbcDataSource xaDataSource = new JdbcDataSource();
        xaDataSource.setURL(url);
        xaDataSource.setUser(user);
        xaDataSource.setPassword(password);
        AtomikosDataSourceBean bean = new AtomikosDataSourceBean();
        bean.setUniqueResourceName("cbx");
        bean.setXaDataSource(xaDataSource);
        bean.setLocalTransactionMode(true);
        bean.setMaxPoolSize(MAX_POOL_SIZE);

        Configuration configuration = new Configuration(new Environment("cbx", new ManagedTransactionFactory(), bean));
        configuration.setObjectFactory(new DynamicEntityObjectFactory());
        configuration.setLocalCacheScope(LocalCacheScope.STATEMENT);
        configuration.setMapUnderscoreToCamelCase(true);
        configuration.setJdbcTypeForNull(JdbcType.NULL);
        TypeHandlerRegistry typeHandlers = configuration.getTypeHandlerRegistry();
        typeHandlers.register((Class) DateTime.class, (TypeHandler) new DateTimeTypeHandler(false));
        typeHandlers.register((Class) java.sql.Timestamp.class, (TypeHandler) new DateTimeTypeHandler(false));
        typeHandlers.register((Class) java.sql.Date.class, (TypeHandler) new DateTimeTypeHandler(true));
        // a loaded clob field holds its text
        typeHandlers.register((Class) java.sql.Clob.class, (TypeHandler) new ClobTypeHandler());
        configuration.addMapper(EntityDefinitionMapper.class);
        configuration.addMapper(DynamicEntityMapper.class);
        configuration.addMapper(SerializationMapper.class);
        configuration.addMapper(DocRevisionMapper.class);
        configuration.addMapper(ActionMapper.class);
        configuration.addMapper(ReportingEntityDefinitionMapper.class);
        configuration.addMapper(SystemMapper.class);
        dataSource = bean;
        sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
        LOGGER.info("Database ready: " + url);
    }

    private static String getSetting(Properties settings, String key) {
        return settings == null ? Settings.get(key) : settings.getProperty(key);
    }

    private static void runScripts(String url, String user, String password, String scripts) throws DataException {
        try (Connection conn = DriverManager.getConnection(url, user, password);
                Statement statement = conn.createStatement()) {
            for (String script : StringUtils.split(StringUtils.defaultString(scripts), ",")) {
                statement.execute("RUNSCRIPT FROM 'classpath:" + script.trim() + "'");
            }
            keepOpenAtExit(conn);
        } catch (SQLException e) {
            throw new DataException("000020", "Cannot prepare the database " + url, e);
        }
    }

    /**
     * H2 closes the database that this process holds when the JVM exits, while the shutdown hooks
     * of the programs still write to it (JobLauncher records the end of a run there). So the
     * database is left open at exit; the settings make H2 write each commit at once
     * (WRITE_DELAY=0) and keep the database open (DB_CLOSE_DELAY=-1).
     */
    private static void keepOpenAtExit(Connection conn) throws SQLException {
        Session session = conn.unwrap(JdbcConnection.class).getSession();
        if (session instanceof SessionLocal) {
            try {
                Method unregister = Class.forName("org.h2.engine.OnExitDatabaseCloser")
                        .getDeclaredMethod("unregister", Database.class);
                unregister.setAccessible(true);
                unregister.invoke(null, ((SessionLocal) session).getDatabase());
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("keepOpenAtExit", "H2 will close the database at exit", e);
            }
        }
    }

    /**
     * A connection of the data source; inside a JTA transaction it takes part in it.
     */
    public Connection getConnection() throws DataException {
        if (dataSource == null) {
            throw new DataException("000021", "DaoFactory is not initiated");
        }
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            // A statement enlists the connection in the transaction at once: a handle closed
            // unused after another branch of the transaction left the pooled connection in it
            // (H2 refused the next transaction with XAER_NOTA).
            conn.createStatement().close();
            return conn;
        } catch (SQLException e) {
            DBUtility.close(conn);
            throw new DataException("000022", "Cannot get a database connection", e);
        }
    }

    /**
     * A connection, outside the JTA transactions, to the database of a resource (e.g. "reporting")
     * of the domain: the settings &lt;resource&gt;.db.url, in which "{domainId}" stands for the
     * domain, .user and .password; the scripts of .scripts run at its first connection.
     */
    public Connection getConnection(String domainId, String resourceName) throws DataException {
        String prefix = resourceName + ".db.";
        String url = StringUtils.replace(Settings.get(prefix + "url"), "{domainId}", domainId);
        String user = Settings.get(prefix + "user");
        String password = StringUtils.defaultString(Settings.get(prefix + "password"));
        if (!preparedUrls.contains(url)) {
            runScripts(url, user, password, Settings.get(prefix + "scripts"));
            preparedUrls.add(url);
        }
        try {
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            throw new DataException("000022", "Cannot get a database connection", e);
        }
    }

    public int getMaxColumnNameLength() {
        return MAX_COLUMN_NAME_LENGTH;
    }

    /**
     * A mapper whose statements run on the given connection.
     */
    public static <T> T getMapper(Connection conn, Class<T> mapperType) throws DataException {
        if (INSTANCE.sqlSessionFactory == null) {
            throw new DataException("000021", "DaoFactory is not initiated");
        }
        return INSTANCE.sqlSessionFactory.openSession(conn).getMapper(mapperType);
    }

    /**
     * The rows of the mapped statement with the id (a statement of any mapper, by its id alone
     * while that is unique), run on the given connection.
     */
    public static List<Map<String, Object>> selectRows(Connection conn, String statementId, Object params)
            throws DataException {
        if (INSTANCE.sqlSessionFactory == null) {
            throw new DataException("000021", "DaoFactory is not initiated");
        }
        return INSTANCE.sqlSessionFactory.openSession(conn).selectList(statementId, params);
    }
}
