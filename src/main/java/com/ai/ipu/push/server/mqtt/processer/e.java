/*
 * Fans one publisher's message out over the shared client registry, then returns the
 * acknowledgement owed to the publisher; a single counter shared by all publishes numbers the
 * outgoing QoS 1 and 2 copies.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PUBLISH: delivers the payload to every client subscribed to exactly this topic, at the lower of
 * the message's and the granted QoS.
 */
public class e implements IMqttProcesser {
    private static final AtomicInteger lastPacketId = new AtomicInteger();

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
        String topic = publishMessage.variableHeader().topicName();
        MqttQoS qos = publishMessage.fixedHeader().qosLevel();
        for (ChannelEntity channelEntity : MqttEntityManager.getChannelEntitys().values()) {
            MqttQoS granted = channelEntity.getTopics().get(topic);
            if (granted == null) {
                continue;
            }
            // Example: a QoS 2 publish to a client granted QoS 1 goes out at QoS 1; a QoS 0
            // publish goes out at 0 whatever was granted.
            MqttQoS deliverQos = granted.value() < qos.value() ? granted : qos;
            // QoS 0 copies take id 0 and do not use up counter values.
            int packetId = deliverQos == MqttQoS.AT_MOST_ONCE ? 0 : nextPacketId();
            MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PUBLISH, false, deliverQos, false, 0);
            // retainedDuplicate gives each copy its own reader index and one more reference to the
            // same bytes, so writing and releasing one copy leaves the publisher's buffer readable
            // for the next client.
            channelEntity.getChannel().writeAndFlush(new MqttPublishMessage(fixedHeader, new MqttPublishVariableHeader(topic, packetId), publishMessage.payload().retainedDuplicate()));
        }
        if (qos == MqttQoS.AT_MOST_ONCE) {
            return null;
        }
        // The acknowledgement echoes the publisher's packet id: PUBACK for QoS 1, PUBREC for QoS
        // 2.
        MqttMessageIdVariableHeader packetIdHeader = MqttMessageIdVariableHeader.from(publishMessage.variableHeader().packetId());
        if (qos == MqttQoS.AT_LEAST_ONCE) {
            return new MqttPubAckMessage(new MqttFixedHeader(MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0), packetIdHeader);
        }
        return new MqttMessage(new MqttFixedHeader(MqttMessageType.PUBREC, false, MqttQoS.AT_MOST_ONCE, false, 0), packetIdHeader);
    }

    /**
     * Packet ids run from 1 to 65535, then wrap.
     */
    private static int nextPacketId() {
        // Example: 65535 gives 65535 % 65535 + 1 = 1, so 0 is skipped; updateAndGet retries on
        // contention, so concurrent callers get different ids.
        return lastPacketId.updateAndGet(id -> id % 65535 + 1);
    }
}
