package com.ai.ipu.push.server.route;

/**
 * Route of one client: the host and HTTP port of the server that holds its connection.
 */
public class a {
    private final String clientId;
    private final String host;
    private final int httpPort;

    /**
     * Immutable: all fields are final and are set only here.
     */
    public a(String clientId, String host, int httpPort) {
        this.clientId = clientId;
        this.host = host;
        this.httpPort = httpPort;
    }

    public String getClientId() {
        return clientId;
    }

    public String getHost() {
        return host;
    }

    public int getHttpPort() {
        return httpPort;
    }
}
