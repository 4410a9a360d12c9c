/*
 * Handles SUBSCRIBE for the client bound to this channel: each requested topic goes into that
 * client's topic map, replacing any earlier level for the same topic, and the SUBACK lists granted
 * levels in request order.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;

/**
 * SUBSCRIBE: stores each topic on the client with the requested QoS, at most 1, since there is no
 * PUBREL processor for QoS 2.
 */
public class f implements IMqttProcesser {
    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        MqttSubscribeMessage subscribeMessage = (MqttSubscribeMessage) msg;
        // The client id was saved on the channel at connect; this needs the client still
        // registered under that id.
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(NettyAttrUtil.takeClientId(ctx.channel()));
        List<Integer> grantedQos = new ArrayList<Integer>();
        for (MqttTopicSubscription subscription : subscribeMessage.payload().topicSubscriptions()) {
            // Example: topic news requested at QoS 2 is stored as QoS 1 and reported as 1; a
            // request at 0 keeps 0.
            MqttQoS qos = subscription.qualityOfService() == MqttQoS.AT_MOST_ONCE ? MqttQoS.AT_MOST_ONCE : MqttQoS.AT_LEAST_ONCE;
            channelEntity.getTopics().put(subscription.topicName(), qos);
            grantedQos.add(qos.value());
        }
        MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.SUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
        // Echoes the SUBSCRIBE's message id so the client can match this SUBACK to its request.
        MqttMessageIdVariableHeader packetId = MqttMessageIdVariableHeader.from(subscribeMessage.variableHeader().messageId());
        return new MqttSubAckMessage(fixedHeader, packetId, new MqttSubAckPayload(grantedQos));
    }
}
