/*
 * Netty inbound handler that routes each decoded MQTT message, by its fixed-header type, to the
 * processors held in MqttProcesserManager. When a define processor exists for the type,
 * channelRead calls doStart before the main processor, doProcesser after it with the processor's
 * reply, and doEnd last. If doStart or doProcesser returns false, the rest of the chain is
 * skipped. A non-null reply is written back: the channel closes after a DISCONNECT reply, and
 * otherwise only if the write fails. On close, the channel's attributes are released and a
 * disconnect record is logged, and also sent over UDP when that is configured.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;

/**
 * Sharable lets one instance serve every channel's pipeline, so per-connection data is kept in
 * channel attributes through NettyAttrUtil rather than in fields.
 */
@ChannelHandler.Sharable
public class MqttChannelHandler extends ChannelInboundHandlerAdapter {
    final static transient ILogger log = IpuLoggerFactory.createLogger(MqttChannelHandler.class.getName());
    /**
     * Gates only the connect log in channelActive and starts false.
     */
    private boolean debugEnabled = false;

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        if (debugEnabled) {
            log.debug("连上可用连接：[ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + " ,channel:" + ctx.channel());
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // Runs on every close, whatever caused it: a client DISCONNECT, a refused CONNECT, or
        // exceptionCaught. This is the common point where channel attributes are released.
        NettyAttrUtil.releaseClient(ctx.channel());
        // 日志
        logDisconnect(ctx.channel());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        // The cast relies on an MQTT decoder earlier in the pipeline. A null message or a missing
        // fixed header is dropped without a reply.
        MqttMessage msg = (MqttMessage) message;
        if (msg == null || msg.fixedHeader() == null) {
            return;
        }
        IMqttDefineProcesser defineProcesser = MqttProcesserManager.getDefineProcesser(msg.fixedHeader().messageType());
        // 先走自定义的预处理器
        if (defineProcesser != null) {
            // 处理结果返回true则继续处理，否则中断
            boolean isContinue = defineProcesser.doStart(ctx, msg);
            // A false result from doStart drops the message: neither the main processor,
            // doProcesser nor doEnd runs.
            if (!isContinue) {
                return;
            }
        }
        IMqttProcesser processer = MqttProcesserManager.getProcesser(msg.fixedHeader().messageType());
        // Types with no main processor, such as PUBREL or SUBACK, are ignored. The define
        // processor's doProcesser and doEnd are skipped for them too.
        if(processer==null){
            return;//允许为空
        }
        log.debug("[channelRead][ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + ",channel:" + ctx.channel());
        // Processors that write their own reply and close, such as a refused CONNECT, return null,
        // so nothing more is written below.
        MqttMessage ackMessage=processer.process(ctx, msg);
        if (defineProcesser != null) {
            // 处理结果返回true则继续处理，否则中断
            log.debug("enter doProcesser");
            // doProcesser sees the reply before it is sent and can stop it. Returning false also
            // skips doEnd.
            boolean isContinue = defineProcesser.doProcesser(ctx, msg, ackMessage);
            if (!isContinue) {
                log.debug("defineProcesser return");
                return;
            }
        }
        if(ackMessage!=null){
            // A processor may already have closed the channel, as DisconnectProcesser does. The
            // reply is then dropped, but doEnd still runs.
            if(ctx.channel().isOpen()){
                if(ackMessage.fixedHeader().messageType()==MqttMessageType.DISCONNECT){
                    log.debug("disconnect ");
                    // 发完消息立即关闭连接
                    ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE);
                    
                }else{
                    log.debug("send ackMessage");
                    // The connection stays open on success and is closed only if the write fails.
                    ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                }
            }
            
        }
        // 自定义的后处理器
        if (defineProcesser != null) {
            log.debug("enter doEnd");
            // Runs whether or not a reply was sent, and ackMessage may be null.
            defineProcesser.doEnd(ctx, msg, ackMessage);
        }

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        try {
            // 如果是心跳连接超时触发的异常，先主动发送心跳响应
            if (cause instanceof ReadTimeoutException) {
                // The PINGRESP has QoS 0, no DUP or retain flag, and remaining length 0.
                MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
                MqttMessage message = MqttMessageFactory.newMessage(header, null, null);
                // Flushed before the ctx.close() below, which still closes the channel whether or
                // not this reply went out.
                ctx.writeAndFlush(message).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            }
        } catch (Throwable t) {
            // A failure while building or writing the PINGRESP is only printed and does not
            // prevent the close below.
            t.printStackTrace();
        }
        cause.printStackTrace();
        // Every exception, timeout or not, closes the connection, which in turn triggers the
        // channelInactive cleanup.
        ctx.close();
    }

    /**
     * Builds a "##"-separated key:value record holding the client id, local and remote address,
     * and system time. It is always written at debug level and is also sent over UDP when both
     * udpLogHost and udpLogPort are set.
     */
    private void logDisconnect(Channel channel) {
        try {
            String udpHost = PushConfig.getValue("udpLogHost");
            String udpPort = PushConfig.getValue("udpLogPort");
            StringBuilder udpLog = new StringBuilder();
            udpLog.append("event:").append("断开连接").append("##");
            udpLog.append("clientId:").append(NettyAttrUtil.takeClientId(channel)).append("##");
            udpLog.append("localHost:").append(IpUtil.getLocalHost(channel)).append("##");
            udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append("##");
            udpLog.append("time:").append(TimeUtil.getSysTime()).append("##");
            udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append("##");
            udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel)).append("##");
            // 日志
            if (udpHost != null && udpPort != null) {
                // A non-numeric port throws NumberFormatException here, which also skips the debug
                // log below.
                UdpUtil.send(udpHost, Integer.parseInt(udpPort), udpLog.toString());
            }
            log.debug(udpLog.toString());
        } catch (Exception e) {
            // Failures are only printed, so logging cannot break the channelInactive callback.
            e.printStackTrace();
        }
    }
}
