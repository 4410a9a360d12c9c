package com.ai.ipu.push.server.qos;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

/**
 * Told of each PUBACK that a client sends for a QoS 1 delivery.
 */
public interface IQosReceiveResponse {
    /**
     * The messageId in msg is the packet id of the acknowledged delivery.
     */
    void doResponse(Channel channel, MqttPubAckMessage msg);
}
