/*
 * Handles UNSUBSCRIBE for the client bound to this channel and returns an UNSUBACK echoing the
 * request's message id.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

/**
 * UNSUBSCRIBE: removes the topics from the client.
 */
public class g implements IMqttProcesser {
    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        MqttUnsubscribeMessage unsubscribeMessage = (MqttUnsubscribeMessage) msg;
        // Removing through the key set view deletes the map entries; names match exactly, and
        // topics the client never held are ignored, so the UNSUBACK is sent either way.
        MqttEntityManager.getChannelEntity(NettyAttrUtil.takeClientId(ctx.channel())).getTopics().keySet().removeAll(unsubscribeMessage.payload().topics());
        MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.UNSUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
        return new MqttUnsubAckMessage(fixedHeader, MqttMessageIdVariableHeader.from(unsubscribeMessage.variableHeader().messageId()));
    }
}
