/*
 * Builds and sends one MIME e-mail over SMTP. The setters and addAttachment only collect state on
 * the instance, and sendEmail turns that state into a message in one step: first the HTML body,
 * then the attachments in the order they were added. Attachment parts stay in the list after a
 * send, so a second sendEmail sends them again. Every failure comes out as a DataException.
 */
package com.core.cbx.common.util;

import com.core.cbx.data.exception.DataException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang.StringUtils;

/**
 * One e-mail, sent through an SMTP server: HTML content, comma-separated addresses and
 * attachments.
 */
public class MailUtil {
    /**
     * Used when the given content type is null, empty or whitespace.
     */
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    private final Properties smtpProperties;
    private final String fromAddress;
    private final List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();
    private String subject;
    private String content;
    private String toAddress;
    private String ccAddress;
    private String bccAddress;

    /**
     * The SMTP settings are javax.mail session properties (mail.smtp.host, mail.smtp.port).
     */
    public MailUtil(Properties smtpProperties, String fromAddress) {
        // These properties build a new javax.mail Session on each sendEmail call.
        this.smtpProperties = smtpProperties;
        this.fromAddress = fromAddress;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public void setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
    }

    public void setBccAddress(String bccAddress) {
        this.bccAddress = bccAddress;
    }

    /**
     * Reads the content at once, so the stream may be closed afterwards; a null content type is
     * taken as binary.
     */
    public void addAttachment(InputStream in, String contentType, String fileName) throws DataException {
        // Both a failed read of the stream and a failed MIME setup end up as the same
        // DataException, which names the file.
        try {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(
                    new ByteArrayDataSource(in, StringUtils.defaultIfBlank(contentType, DEFAULT_CONTENT_TYPE))));
            part.setFileName(fileName);
            attachments.add(part);
        } catch (IOException | MessagingException e) {
            throw new DataException("070070", "Cannot attach " + fileName, e);
        }
    }

    public void sendEmail() throws DataException {
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(smtpProperties));
            message.setFrom(new InternetAddress(fromAddress));
            // A null address field is parsed as an empty string, and each field may hold a
            // comma-separated list. A malformed address throws a MessagingException, which becomes
            // DataException 070071.
            message.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(StringUtils.defaultString(toAddress)));
            message.setRecipients(MimeMessage.RecipientType.CC, InternetAddress.parse(StringUtils.defaultString(ccAddress)));
            message.setRecipients(MimeMessage.RecipientType.BCC, InternetAddress.parse(StringUtils.defaultString(bccAddress)));
            // The subject is encoded as UTF-8, the same as the body.
            message.setSubject(subject, "UTF-8");
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            // The body is always the first part, with the html subtype; null content is sent as an
            // empty body.
            body.setText(StringUtils.defaultString(content), "UTF-8", "html");
            multipart.addBodyPart(body);
            for (MimeBodyPart attachment : attachments) {
                multipart.addBodyPart(attachment);
            }
            message.setContent(multipart);
            Transport.send(message);
        } catch (MessagingException e) {
            throw new DataException("070071", "Cannot send the e-mail " + subject, e);
        }
    }
}
