/*
 * Plain data holder for a queued command: an id, a type, a domain, a priority and references, an
 * optional document transaction, free properties and a list of text payloads. Before writing it as
 * XML, either producer gives a blank id a UUID and a null issue time the current time.
 */
package com.core.cbx.command.entity;

import com.core.cbx.common.type.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A command sent through the command queue to the handler of its command type. CommandQueueModel
 * writes it as XML and reads it back by property name.
 */
public class Command {
    /**
     * Either producer fills a blank id with a UUID, and CommandProducer records it in the
     * CommandLog as commandId.
     */
    private String id;
    /**
     * Passed to JmsModel.send as the queue to use; ListenerManager creates one listener for each
     * handler's COMMAND_TYPE.
     */
    private String commandType;
    /**
     * CommandProducer copies it to the CommandLog's domain.
     */
    private String domainId;
    private String loginId;
    private String actionId;
    /**
     * Boxed, so it can stay null when it is not set.
     */
    private Integer priority;
    private String dependencyGroup;
    private String category;
    /**
     * Long rather than long, so it can stay null when it is not set.
     */
    private Long timeout;
    /**
     * CommandProducer copies it into the CommandLog's reference.
     */
    private String reference;
    private String reference1;
    private String reference2;
    private String reference3;
    /**
     * Either producer sets it to the current time when it is null, and CommandProducer copies it
     * into the CommandLog.
     */
    private DateTime issuedOn;
    /**
     * Null unless set. DocTransaction is a non-static inner class, so outside code builds one as
     * command.new DocTransaction(), and each one keeps a reference to that Command.
     */
    private DocTransaction docTransaction;
    private Properties properties;
    private List<String> payloads;

    /**
     * The document transaction a command carries: what was sent, from where to where.
     */
    public class DocTransaction {
        /**
         * These fields are plain text with no checks; each getter returns what its setter was last
         * given, or null before that.
         */
        private String direction;
        private String type;
        private String from;
        private String to;
        private String reference;
        private String referenceId;
        private String referenceVersion;
        private String referenceType;
        private String channel;
        private String note;

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getReference() {
            return reference;
        }

        public void setReference(String reference) {
            this.reference = reference;
        }

        public String getReferenceId() {
            return referenceId;
        }

        public void setReferenceId(String referenceId) {
            this.referenceId = referenceId;
        }

        public String getReferenceVersion() {
            return referenceVersion;
        }

        public void setReferenceVersion(String referenceVersion) {
            this.referenceVersion = referenceVersion;
        }

        public String getReferenceType() {
            return referenceType;
        }

        public void setReferenceType(String referenceType) {
            this.referenceType = referenceType;
        }

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommandType() {
        return commandType;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getDependencyGroup() {
        return dependencyGroup;
    }

    public void setDependencyGroup(String dependencyGroup) {
        this.dependencyGroup = dependencyGroup;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReference1() {
        return reference1;
    }

    public void setReference1(String reference1) {
        this.reference1 = reference1;
    }

    public String getReference2() {
        return reference2;
    }

    public void setReference2(String reference2) {
        this.reference2 = reference2;
    }

    public String getReference3() {
        return reference3;
    }

    public void setReference3(String reference3) {
        this.reference3 = reference3;
    }

    public DateTime getIssuedOn() {
        return issuedOn;
    }

    public void setIssuedOn(DateTime issuedOn) {
        this.issuedOn = issuedOn;
    }

    public DocTransaction getDocTransaction() {
        return docTransaction;
    }

    public void setDocTransaction(DocTransaction docTransaction) {
        // Stores the given object itself, so later changes to it show through the getter.
        this.docTransaction = docTransaction;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        // Stored as given, not copied, so the caller and the command share one Properties.
        this.properties = properties;
    }

    public List<String> getPayloads() {
        return payloads;
    }

    public void setPayloads(List<String> payloads) {
        // Keeps the caller's list itself, so later addPayload calls append to that same list.
        this.payloads = payloads;
    }

    public void addPayload(String payload) {
        // Creates the list on first use, so a command that never gets a payload keeps null.
        if (payloads == null) {
            payloads = new ArrayList<String>();
        }
        payloads.add(payload);
    }

    @Override
    public String toString() {
        // Reflection lists every field of the command. The document transaction shows only as the
        // default Object text, because that class has no toString of its own.
        return ToStringBuilder.reflectionToString(this);
    }
}
