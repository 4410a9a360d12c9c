package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * Built-in processor of one MQTT message type; the message it returns is written back by the
 * handler, null writes nothing.
 */
public interface IMqttProcesser {
    /**
     * Implementations cast msg to the subclass for their message type.
     */
    MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg);
}
