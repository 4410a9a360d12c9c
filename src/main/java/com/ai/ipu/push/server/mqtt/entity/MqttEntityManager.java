/*
 * Keeps one ChannelEntity per client id in a process-wide concurrent map; registering an id
 * replaces any entry it had with a new one whose topic map is empty.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The connected clients of this server, by client id.
 */
public class MqttEntityManager {
    private static final ConcurrentMap<String, ChannelEntity> channelEntitys = new ConcurrentHashMap<String, ChannelEntity>();

    public static ChannelEntity getChannelEntity(String clientId) {
        return channelEntitys.get(clientId);
    }

    public static void registerClienId(String clientId, Channel channel) {
        channelEntitys.put(clientId, new ChannelEntity(channel));
    }

    public static ConcurrentMap<String, ChannelEntity> getChannelEntitys() {
        return channelEntitys;
    }

    public static void removeChannelEntity(String clientId, ChannelEntity channelEntity) {
        // Removes only while the id still maps to this very entity, so an entry registered again
        // since it was looked up survives.
        channelEntitys.remove(clientId, channelEntity);
    }
}
