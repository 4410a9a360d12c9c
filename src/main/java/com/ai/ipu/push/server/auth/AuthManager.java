/*
 * Supplies one shared authenticator that accepts a connection only when user name and password are
 * both present and each equals the setting of the same name; the channel, client id and raw
 * password bytes play no part in the check.
 */
package com.ai.ipu.push.server.auth;

import com.ai.ipu.push.server.config.PushConfig;

import io.netty.channel.Channel;

public class AuthManager {
    /**
     * Accepts when user name and password equal the settings userName and password.
     */
    private static final IAuthenticator authenticator = new IAuthenticator() {
        @Override
        public boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] bytePassword) {
            return userName != null && userName.equals(PushConfig.getValue("userName"))
                    && password != null && password.equals(PushConfig.getValue("password"));
        }
    };

    public static IAuthenticator getAuthenticator() {
        return authenticator;
    }
}
