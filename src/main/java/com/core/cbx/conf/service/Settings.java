package com.core.cbx.conf.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings file cbx.properties on the class path; a JVM system property of the same name
 * overrides a key.
 */
public final class Settings {
    private static final Properties PROPERTIES = new Properties();

    static {
        // A missing file leaves the properties empty, so only system properties apply. A read
        // failure makes the class fail to initialize.
        try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("cbx.properties")) {
            if (in != null) {
                PROPERTIES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read cbx.properties", e);
        }
    }

    private Settings() {
    }

    public static String get(String key) {
        // The system property wins. The result is null when neither source has the key.
        return System.getProperty(key, PROPERTIES.getProperty(key));
    }
}
