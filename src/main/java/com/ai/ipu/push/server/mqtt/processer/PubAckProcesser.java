/*
 * Handles a client's PUBACK by logging its headers and passing the channel and the acknowledgement
 * to the QoS response handler from QosManager. It returns null because a PUBACK needs no reply.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.qos.IQosReceiveResponse;
import com.ai.ipu.push.server.qos.QosManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

import org.apache.log4j.Logger;

public class PubAckProcesser implements IMqttProcesser {
	protected final Logger logger = Logger.getLogger(PubAckProcesser.class);
	
	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		Channel channel = ctx.channel();
		logger.info("receive PubAck..........");
        String clientId = NettyAttrUtil.takeClientId(channel);
        if (logger.isDebugEnabled()) {
            logger.debug("clientId[" + clientId + "],Channel[" + channel + "]接收到publishAck~");
        }
        // The cast relies on the decoder producing an MqttPubAckMessage for the PUBACK type.
        MqttPubAckMessage pubAckMessage=(MqttPubAckMessage)msg;
        logger.info("puback head:"+pubAckMessage.fixedHeader().toString()+","+pubAckMessage.variableHeader().toString());
        IQosReceiveResponse qosResponse=QosManager.getQosReceiveResponse();
        // An exception from doResponse is printed and swallowed, so a failing QoS handler neither
        // closes the channel nor stops the define-processor hooks.
        try{
            qosResponse.doResponse(channel, pubAckMessage);
        }catch(Exception e){
            e.printStackTrace();
        }
        // 无需应答消息
        return null;
	}
}
