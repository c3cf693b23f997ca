package com.core.cbx.jms;

import com.core.cbx.conf.service.Settings;
import com.core.cbx.data.exception.DataException;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * The JMS connection of the process, to the ActiveMQ broker named by the setting jms.brokerUrl.
 */
public final class JmsFactory {
    private static final JmsFactory INSTANCE = new JmsFactory();
    private Connection connection;

    private JmsFactory() {
    }

    public static JmsFactory getInstance() {
        return INSTANCE;
    }

    public synchronized void init() throws DataException {
        // A second call keeps the first connection.
        if (connection != null) {
            return;
        }
        String brokerUrl = Settings.get("jms.brokerUrl");
        try {
            Connection conn = new ActiveMQConnectionFactory(brokerUrl).createConnection();
            // The connection delivers no messages until it is started; consumers made on it later
            // receive at once.
            conn.start();
            // Set only after start succeeds, so after a failure connection stays null and the next
            // call tries again.
            connection = conn;
        } catch (JMSException e) {
            throw new DataException("000050", "Cannot connect to the JMS broker " + brokerUrl, e);
        }
    }

    /**
     * The connection, made by init on first use.
     */
    public synchronized Connection getConnection() throws DataException {
        // Synchronized like init and close, so no caller gets a connection while it is being
        // closed.
        init();
        return connection;
    }

    /**
     * Closes the connection, and with it every session and listener on it.
     */
    public synchronized void close() throws DataException {
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                throw new DataException("000051", "Cannot close the JMS connection", e);
            } finally {
                // Cleared even when close fails, so the next getConnection opens a new connection.
                connection = null;
            }
        }
    }
}
