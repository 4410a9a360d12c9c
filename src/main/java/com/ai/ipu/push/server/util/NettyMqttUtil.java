/*
 * Builds the server's fixed replies: a PINGRESP and a CONNACK carrying a chosen return code and
 * session-present flag, each with a plain fixed header of QoS 0 and no dup or retain flag.
 */
package com.ai.ipu.push.server.util;

import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

public class NettyMqttUtil {
    public static MqttMessage getMqttPingRespMessage(MqttMessage message) {
        // PINGRESP has no variable header or payload, so the fixed header is the whole message.
        return new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0));
    }

    public static MqttConnAckMessage createMqttConnAckMessage(MqttConnectReturnCode returnCode, boolean sessionPresent) {
        MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
        return new MqttConnAckMessage(fixedHeader, new MqttConnAckVariableHeader(returnCode, sessionPresent));
    }
}
