/*
 * Builds one line for the logs: the message id, the properties in braces, then the text when the
 * message is a text message.
 */
package com.core.cbx.jms;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * Text of JMS messages for the logs.
 */
public final class JMSUtility {

    private JMSUtility() {
    }

    /**
     * The message id, the properties and, for a text message, the text.
     */
    public static String messageToString(Message message) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(message.getJMSMessageID()).append(" {");
            for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                // The separator is written only while another name follows, giving for example
                // "ID:7 {a=1, b=2} hello".
                sb.append(name).append('=').append(message.getObjectProperty(name)).append(names.hasMoreElements() ? ", " : "");
            }
            sb.append('}');
            if (message instanceof TextMessage) {
                sb.append(' ').append(((TextMessage) message).getText());
            }
        } catch (JMSException e) {
            // Whatever was built before the failure is kept, so the line can end early, even
            // without its closing brace, before the reason.
            sb.append(" (unreadable: ").append(e.getMessage()).append(')');
        }
        return sb.toString();
    }
}
