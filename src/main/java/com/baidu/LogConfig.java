/*
 * Reads logging switches from a /log.cfg classpath resource once, when the class loads.
 */
package com.baidu;

import java.io.InputStream;
import java.util.Properties;

final class LogConfig {
    private static Properties properties = null;

    static {
        // A missing resource gives a null stream, load then throws, and properties becomes null,
        // so both getters fall back to their defaults.
        InputStream is = LogConfig.class.getResourceAsStream("/log.cfg");
        properties = new Properties();
        try {
            properties.load(is);
        } catch (Exception e) {
            properties = null;
        }
    }

    private LogConfig() {
    }

    /**
     * Logging defaults to on when the config is absent or has no "enabled" key.
     */
    static boolean isEnabled() {
        if (properties != null) {
            return "true".equals(properties.getProperty("enabled", Boolean
                    .toString(true)));
        }

        return true;
    }

    /**
     * File logging defaults to off unless log2file is exactly "true".
     */
    static boolean isFileLogEnabled() {
        if (properties != null) {
            return "true".equals(properties.getProperty("log2file", "false"));
        }

        return false;
    }
}
