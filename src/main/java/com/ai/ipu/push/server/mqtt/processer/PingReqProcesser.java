/*
 * Answers a PINGREQ with the PINGRESP that NettyMqttUtil builds from it, logging the channel at
 * debug level. The channel handler writes the reply and keeps the connection open if the write
 * succeeds.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import org.apache.log4j.Logger;

public class PingReqProcesser implements IMqttProcesser {
    protected final Logger logger = Logger.getLogger(PingReqProcesser.class);

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
        Channel channel = ctx.channel();
        if (logger.isDebugEnabled()) {
            logger.debug("Channel[" + channel + "]接收到心跳包~");
        }
        return NettyMqttUtil.getMqttPingRespMessage(message);
    }

}
