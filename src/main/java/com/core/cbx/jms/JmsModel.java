package com.core.cbx.jms;

import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * The queues of the commands: commands of type T are processed from the queue "cbx.command.T",
 * the non-transacted ones wait in "cbx.nontransacted.T" until they are retrieved.
 */
public final class JmsModel {
    private static final String COMMAND_QUEUE_PREFIX = "cbx.command.";
    private static final String NON_TRANSACTED_QUEUE_PREFIX = "cbx.nontransacted.";
    /**
     * receiveAll stops at the first wait of 200 ms in which no message arrives.
     */
    private static final long RECEIVE_TIMEOUT_MILLIS = 200;

    private JmsModel() {
    }

    private static Session createSession() throws DataException {
        try {
            // A new session on the shared connection, not transacted: each message counts as
            // acknowledged once it is received or delivered to the listener.
            return JmsFactory.getInstance().getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException e) {
            throw new DataException("000052", "Cannot open a JMS session", e);
        }
    }

    /**
     * Delivers the commands of the type to the listener, one at a time, on a session of its own.
     */
    public static void startMessageListener(MessageListener listener, String commandType) throws DataException {
        try {
            // The session stays open so the listener keeps receiving; it ends only when
            // JmsFactory.close closes the connection. A session delivers to its listener on one
            // thread, one message at a time.
            Session session = createSession();
            MessageConsumer consumer = session.createConsumer(session.createQueue(COMMAND_QUEUE_PREFIX + commandType));
            consumer.setMessageListener(listener);
        } catch (JMSException e) {
            throw new DataException("000053", "Cannot listen to the " + commandType + " commands", e);
        }
    }

    /**
     * Sends a text with string properties to the command queue of the type, or to its
     * non-transacted queue.
     */
    public static void send(String commandType, boolean nonTransacted, String text, Map<String, String> properties)
            throws DataException {
        // A session per send, closed in the finally block together with its producer.
        Session session = createSession();
        try {
            String queue = (nonTransacted ? NON_TRANSACTED_QUEUE_PREFIX : COMMAND_QUEUE_PREFIX) + commandType;
            MessageProducer producer = session.createProducer(session.createQueue(queue));
            Message message = session.createTextMessage(text);
            // Only string properties; properties must not be null, an empty map sends none.
            for (Map.Entry<String, String> property : properties.entrySet()) {
                message.setStringProperty(property.getKey(), property.getValue());
            }
            producer.send(message);
        } catch (JMSException e) {
            throw new DataException("000054", "Cannot send a " + commandType + " command", e);
        } finally {
            closeQuietly(session);
        }
    }

    /**
     * Takes every text waiting in the non-transacted queue of the type.
     */
    public static List<String> receiveAll(String commandType) throws DataException {
        Session session = createSession();
        List<String> texts = new ArrayList<String>();
        try {
            MessageConsumer consumer = session.createConsumer(
                    session.createQueue(NON_TRANSACTED_QUEUE_PREFIX + commandType));
            // Each receive waits up to 200 ms, so the loop ends once the queue stays empty that
            // long; messages sent after that wait for the next call. No messages gives an empty
            // list.
            for (Message message = consumer.receive(RECEIVE_TIMEOUT_MILLIS); message != null;
                    message = consumer.receive(RECEIVE_TIMEOUT_MILLIS)) {
                texts.add(((TextMessage) message).getText());
            }
            return texts;
        } catch (JMSException e) {
            throw new DataException("000055", "Cannot receive the " + commandType + " commands", e);
        } finally {
            closeQuietly(session);
        }
    }

    /**
     * Close errors are dropped so they never hide the result or the exception of the caller.
     */
    private static void closeQuietly(Session session) {
        try {
            session.close();
        } catch (JMSException e) {
            // the session is given up either way
        }
    }
}
