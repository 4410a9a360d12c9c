/*
 * Stand-in for the maker's helper library, which no registry serves: creates ILogger instances
 * that hand on to log4j.
 */
package com.ai.ipu.basic.log;

import org.apache.log4j.Logger;

public class IpuLoggerFactory {
    public static ILogger createLogger(Class<?> clazz) {
        return createLogger(clazz.getName());
    }

    public static ILogger createLogger(String name) {
        final Logger logger = Logger.getLogger(name);
        return new ILogger() {
            @Override
            public void debug(String message) {
                logger.debug(message);
            }

            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(String message, Throwable t) {
                logger.error(message, t);
            }
        };
    }
}
