/*
 * Supplies one shared receiver of QoS 1 acknowledgements; it changes no state and only logs which
 * client, by the id saved on its channel, acknowledged which message id.
 */
package com.ai.ipu.push.server.qos;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

public class QosManager {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(QosManager.class);
    /**
     * Records each acknowledgement in the log.
     */
    private static final IQosReceiveResponse qosReceiveResponse = new IQosReceiveResponse() {
        @Override
        public void doResponse(Channel channel, MqttPubAckMessage msg) {
            // A channel that never saved a client id logs clientId[null].
            log.info("clientId[" + NettyAttrUtil.takeClientId(channel) + "] acknowledged messageId[" + msg.variableHeader().messageId() + "]");
        }
    };

    public static IQosReceiveResponse getQosReceiveResponse() {
        return qosReceiveResponse;
    }
}
