package com.core.cbx.util;

import com.core.cbx.common.util.MailUtil;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.security.AuthenticationUtil;

import java.util.Properties;

/**
 * Gives a MailUtil set up with the SMTP server of the system config (mail.smtp.host,
 * mail.smtp.port, mail.from) of the current user's domain.
 */
public final class MailUtilFactory {
    private static final String[] SMTP_KEYS = {"mail.smtp.host", "mail.smtp.port"};

    private MailUtilFactory() {
    }

    public static MailUtil getMailUtilInstance() {
        SystemConfigManager config = SystemConfigManager.getInstance();
        // Read on each call, so the server follows the domain of the user logged in on this
        // thread.
        String domainId = AuthenticationUtil.getUserCurrentDomainId();
        Properties smtpProperties = new Properties();
        for (String key : SMTP_KEYS) {
            // If getConfigValue returns null, Properties throws NullPointerException, so both keys
            // need a value for the domain.
            smtpProperties.setProperty(key, config.getConfigValue(key, domainId));
        }
        return new MailUtil(smtpProperties, config.getConfigValue("mail.from", domainId));
    }
}
