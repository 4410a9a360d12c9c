package com.ai.ipu.push.server.auth;

import io.netty.channel.Channel;

/**
 * Returning false refuses the CONNECT with a bad user name or password code.
 */
public interface IAuthenticator {
    /**
     * password is null when the CONNECT carries no password; bytePassword holds its raw bytes.
     */
    boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] bytePassword);
}
