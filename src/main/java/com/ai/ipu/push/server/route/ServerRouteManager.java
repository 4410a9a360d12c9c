/*
 * Each registration replaces any earlier route for the same client id and is logged with the
 * route's own client id, host and HTTP port.
 */
package com.ai.ipu.push.server.route;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * In-process route table of the cluster: which server holds each client.
 */
public class ServerRouteManager {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(ServerRouteManager.class);
    private static final ConcurrentMap<String, a> routes = new ConcurrentHashMap<String, a>();

    public static boolean registerRouteServer(String clientId, a route) {
        routes.put(clientId, route);
        log.info("register route clientId[" + route.getClientId() + "] host[" + route.getHost() + "] httpPort[" + route.getHttpPort() + "]");
        // Returns true whenever the put and the log line complete.
        return true;
    }
}
