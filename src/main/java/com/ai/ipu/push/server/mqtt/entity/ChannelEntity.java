package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * One connected client: its channel and the topics it subscribes to, each with its granted QoS.
 */
public class ChannelEntity {
    private final Channel channel;
    /**
     * Concurrent because SUBSCRIBE and UNSUBSCRIBE change it while PUBLISH handling for other
     * clients reads it.
     */
    private final ConcurrentMap<String, MqttQoS> topics = new ConcurrentHashMap<String, MqttQoS>();

    public ChannelEntity(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    public ConcurrentMap<String, MqttQoS> getTopics() {
        return topics;
    }
}
