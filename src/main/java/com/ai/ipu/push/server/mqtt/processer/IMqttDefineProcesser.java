package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * Custom processor handed in by an embedding program through
 * MqttProcesserManager.registerDefineProcesser; false from doStart or doProcesser stops the message.
 */
public interface IMqttDefineProcesser {
    boolean doStart(ChannelHandlerContext ctx, MqttMessage msg);

    /**
     * ack is the reply of the built-in processor, handed in before it is written.
     */
    boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ack);

    /**
     * Not reached when doStart refuses the message.
     */
    void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ack);
}
