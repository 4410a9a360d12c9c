/*
 * Stand-in for the maker's helper library, which no registry serves: the logger that the push
 * server calls. IpuLoggerFactory hands each call on to log4j.
 */
package com.ai.ipu.basic.log;

public interface ILogger {
    void debug(String message);

    void info(String message);

    void error(String message, Throwable t);
}
