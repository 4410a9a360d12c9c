/*
 * Lets later messages on a connection find who connected: the connect step saves its details on
 * the channel, and the saved client id is also the key into the client registry that releaseClient
 * cleans up on the way out.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * Per-connection state kept in channel attributes.
 */
public class NettyAttrUtil {
    /**
     * AttributeKey.valueOf returns the one pooled key for a name, so any other code using the name
     * clientId reads and writes this same slot.
     */
    private static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("clientId");
    private static final AttributeKey<Integer> KEEP_ALIVE = AttributeKey.valueOf("keepAlive");
    private static final AttributeKey<Boolean> CLEAN_SESSION = AttributeKey.valueOf("cleanSession");
    private static final AttributeKey<String> USER_NAME = AttributeKey.valueOf("userName");

    public static void saveClientId(Channel channel, String clientId) {
        channel.attr(CLIENT_ID).set(clientId);
    }

    public static String takeClientId(Channel channel) {
        // Null on a channel where no client id was saved.
        return channel.attr(CLIENT_ID).get();
    }

    public static void saveKeepAlive(Channel channel, int keepAlive) {
        channel.attr(KEEP_ALIVE).set(keepAlive);
    }

    public static void saveCleanSession(Channel channel, boolean cleanSession) {
        channel.attr(CLEAN_SESSION).set(cleanSession);
    }

    public static void saveUserName(Channel channel, String userName) {
        channel.attr(USER_NAME).set(userName);
    }

    /**
     * Removes the client only while its registered entry belongs to this channel, so a refused
     * duplicate connect never drops the live client.
     */
    public static void releaseClient(Channel channel) {
        String clientId = takeClientId(channel);
        if (clientId == null) {
            return;
        }
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        // Example: dup-1 holds channel A; a refused second connect on channel B closes B, and here
        // the entry's channel is A, not B, so nothing is removed.
        if (channelEntity != null && channelEntity.getChannel() == channel) {
            MqttEntityManager.removeChannelEntity(clientId, channelEntity);
        }
    }
}
