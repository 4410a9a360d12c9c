/*
 * Handles a client DISCONNECT by releasing the client bound to the channel and closing it, then
 * returns null so the channel handler writes no reply.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class DisconnectProcesser implements IMqttProcesser {
    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
        Channel channel = ctx.channel();
        NettyAttrUtil.releaseClient(channel);
        channel.close();
        return null;
    }
}
