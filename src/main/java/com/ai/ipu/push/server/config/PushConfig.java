/*
 * Loads push.properties once, when the class initializes, and answers every lookup with the JVM
 * system property of that key if set, else the file's value, else null.
 */
package com.ai.ipu.push.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings from push.properties on the classpath; a JVM system property of the same key wins.
 */
public class PushConfig {
    private static final Properties props = new Properties();
    static {
        try (InputStream in = PushConfig.class.getClassLoader().getResourceAsStream("push.properties")) {
            props.load(in);
        } catch (IOException e) {
            // A read failure fails class initialization, so every later use of PushConfig fails
            // too.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getValue(String key) {
        return System.getProperty(key, props.getProperty(key));
    }

    public static boolean isCluster() {
        return Boolean.parseBoolean(getValue("cluster"));
    }

    public static boolean getEnableLog() {
        return Boolean.parseBoolean(getValue("enableLog"));
    }
}
