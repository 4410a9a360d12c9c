/*
 * Handles an MQTT CONNECT by checking, in order, the protocol level, the client id, the remote
 * host with the credentials, and whether an entity already exists for the id. It then registers
 * the channel locally and, in cluster mode, with the route server. Each refusal writes a CONNACK
 * carrying the reason, closes the channel once it is written, and returns null so the channel
 * handler sends nothing further. On success it stores keep-alive, clean-session and client id on
 * the channel, logs connection counts and a UDP record, and returns an accepted CONNACK for the
 * handler to send.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.route.a;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttVersion;

import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds no per-connection state; MqttProcesserManager creates a single instance that serves all
 * channels.
 */
public class ConnectProcesser implements IMqttProcesser {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(ConnectProcesser.class);
    /**
     * The accepted CONNACK without session-present, created on first use by createConnAck and
     * returned to every later plain accepted connect.
     */
    private static MqttConnAckMessage okConnAck = null;

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
        log.debug("enter connectProcess");
        Channel channel = ctx.channel();
        MqttConnectMessage msg = (MqttConnectMessage) message;
        MqttConnectPayload payload = msg.payload();
        String clientId = payload.clientIdentifier();
        // 判断版本。
        if ((msg.variableHeader().version() != MqttVersion.MQTT_3_1.protocolLevel()) && (msg.variableHeader().version() != MqttVersion.MQTT_3_1_1.protocolLevel())) {
            // Only protocol levels 3 (MQTT 3.1) and 4 (MQTT 3.1.1) pass. For example, a client
            // sending level 5 gets UNACCEPTABLE_PROTOCOL_VERSION and is closed.
            MqttConnAckMessage badProto = createConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION);
            ctx.writeAndFlush(badProto).addListener(ChannelFutureListener.CLOSE);
            log.debug("bad protocol");
            return null;
        }
        // 判断客户端id 不能为空
        if (clientId == null || clientId.length() == 0) {
            // 如果是非持久会话，则不能没有客户端号。
            if (!msg.variableHeader().isCleanSession()) {
                MqttConnAckMessage badId = createConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED);
                ctx.writeAndFlush(badId).addListener(ChannelFutureListener.CLOSE);
                log.debug("bad clientId");
                return null;
            }
            // 生成一个遵循规则的唯一id
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        // From here clientId is non-empty: either the client's own id, or a 32-character hex UUID
        // with its dashes removed.
        String host = IpUtil.getRemoteHost(channel);
        // Credentials are checked only when isHostLimit returns false for the remote host. An
        // exception from isHostLimit or from authorize refuses the client with SERVER_UNAVAILABLE.
        try {
            // 如果配置的不是全部允许，则判断是否是可用的ip地址
            if (!NettyHttpUtil.isHostLimit(host)) {
                // 用户密码 校验
                boolean valid = authorize(ctx, msg, clientId);
                if (!valid) {
                    // 授权不通过
                    log.debug("valid false");
                    // authorize has already written the refusal and scheduled the close, so only
                    // null is returned here.
                    return null;
                }
            }
        } catch (Exception e1) {
            // 判断是否是可用的ip地址异常说明属于非法请求的ip地址，关闭连接，不处理客户端请求。
            log.error(MqttServer.getMqttPort() + " 客户端IP限制异常", e1);
            MqttConnAckMessage badHost = createConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE);
            ctx.writeAndFlush(badHost).addListener(ChannelFutureListener.CLOSE);
            return null;
        }
        // 获取通道实体。
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        // An id that already has a channel entity is refused; the existing connection is not taken
        // over.
        if (channelEntity != null) {
            ctx.writeAndFlush(createConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE)).addListener(ChannelFutureListener.CLOSE);
            log.debug("channel exist");
            return null;
        }
        // The id is stored and registered before cluster registration, so a cluster refusal below
        // leaves both in place until its scheduled close triggers channelInactive.
        NettyAttrUtil.saveClientId(channel, clientId);
        MqttEntityManager.registerClienId(clientId, channel);
        String localHost = IpUtil.getLocalHost(channel);
        // 集群模式。
        try {
            // A false return from route registration refuses the client. An exception from
            // isCluster or from the registration is only logged, and the connect then continues as
            // if it had succeeded.
            if (PushConfig.isCluster()) {
                // 注册到路由服务器。
                if (!ServerRouteManager.registerRouteServer(clientId, new a(clientId, localHost, MqttServer.getHttpPort()))) {
                    ctx.writeAndFlush(createConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE)).addListener(ChannelFutureListener.CLOSE);
                    // 打印缓存错误信息
                    log.debug("cache client info error");
                    return null;
                }
            }
        } catch (Exception e) {
            log.error("判断是否集群模式异常", e);
        }
        log.debug("save client info into jvm");
        // 保存心跳信息。
        int keepAlive = msg.variableHeader().keepAliveTimeSeconds();
        // Keep-alive is stored in seconds exactly as sent, including 0.
        NettyAttrUtil.saveKeepAlive(channel, keepAlive);
        // 保存持久保持状态。
        NettyAttrUtil.saveCleanSession(channel, msg.variableHeader().isCleanSession());
        NettyAttrUtil.saveClientId(channel, clientId);
        // 打印连接数信息。
        ConcurrentMap<String, ChannelEntity> channelEntityMap = MqttEntityManager.getChannelEntitys();
        if (null != channelEntityMap) {
            // For example, 1999 entities logs nothing and 2000 logs one line, unless PushConfig
            // enables logging on every connect.
            if ((channelEntityMap.size() % 1000 == 0) || PushConfig.getEnableLog()) {
                log.info("###11###" + localHost + ":" + IpUtil.getLocalPort(channel) + "###" + channelEntityMap.size() + "###" + System.currentTimeMillis());
            }
        }
        try {
            String udpHost = PushConfig.getValue("udpLogHost");
            String udpPort = PushConfig.getValue("udpLogPort");
            // The record uses the same "##" layout as the disconnect record and is sent only when
            // both host and port are configured.
            if (udpHost != null && udpPort != null) {
                StringBuilder udpLog = new StringBuilder();
                udpLog.append("event:").append("建立连接").append("##");
                udpLog.append("clientId:").append(clientId).append("##");
                udpLog.append("localHost:").append(localHost).append("##");
                udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append("##");
                udpLog.append("time:").append(TimeUtil.getSysTime()).append("##");
                udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append("##");
                udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel)).append("##");
                // 日志
                log.debug(udpLog.toString());
                UdpUtil.send(udpHost, Integer.parseInt(udpPort), udpLog.toString());
            }
        } catch (Exception e) {
            // Failures here, such as a non-numeric port, are only printed and do not affect the
            // connection.
            e.printStackTrace();
        }
        log.debug("begin build connAck Message");
        MqttConnAckMessage connAckMessage = buildConnAck(clientId, msg);
        if (connAckMessage.variableHeader().connectReturnCode() != MqttConnectReturnCode.CONNECTION_ACCEPTED) {
            // A non-accepted code is handled the same way as the earlier refusals: write, close,
            // and return null.
            ctx.writeAndFlush(connAckMessage).addListener(ChannelFutureListener.CLOSE);
            log.debug("connAck Message return error");
            return null;
        }
        log.debug("build connAck Message success");
        // Returned rather than written, so MqttChannelHandler sends it after any doProcesser hook.
        return connAckMessage;

    }

    /**
     * Only the accepted CONNACK without session-present is cached; one with session-present is
     * built each time.
     */
    private MqttConnAckMessage createConnAck(MqttConnectReturnCode returnCode, boolean sessionPresent) {
        if (returnCode == MqttConnectReturnCode.CONNECTION_ACCEPTED && !sessionPresent) {
            // 认证成功，单例返回。
            if (okConnAck == null) {
                // Built on the first accepted connect without session-present; later calls return
                // this same instance.
                okConnAck = NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
            }
            return okConnAck;
        }
        return NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
    }

    /**
     * Used with session-present false for every refusal and for the plain accepted reply.
     */
    private MqttConnAckMessage createConnAck(MqttConnectReturnCode returnCode) {
        return createConnAck(returnCode, false);
    }

    /**
     * Returns true only when the CONNECT has a username and the authenticator accepts it; a
     * CONNECT without a username is always refused. On refusal it writes BAD_USER_NAME_OR_PASSWORD
     * and schedules the close itself.
     */
    private boolean authorize(ChannelHandlerContext ctx, MqttConnectMessage msg, String clientId) {
        Channel channel = ctx.channel();
        if (msg.variableHeader().hasUserName()) {
            IAuthenticator authenticator = AuthManager.getAuthenticator();
            String password = null;
            if (msg.variableHeader().hasPassword()) {
                // The string password stays null unless the password flag is set, while
                // passwordInBytes is passed either way.
                password = msg.payload().password();
            }
            if (!authenticator.checkValid(channel, clientId, msg.payload().userName(), password, msg.payload().passwordInBytes())) {
                ctx.writeAndFlush(createConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD)).addListener(ChannelFutureListener.CLOSE);
                return false;
            }
            // The username is stored on the channel only after a successful check.
            NettyAttrUtil.saveUserName(channel, msg.payload().userName());
            return true;
        } else {
            ctx.writeAndFlush(createConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD)).addListener(ChannelFutureListener.CLOSE);
            return false;
        }
    }

    /**
     * Session-present is set only when clean session is false and the client id already has a
     * channel entity at this point. With clean session true, the cached plain CONNACK is always
     * returned.
     */
    private MqttConnAckMessage buildConnAck(String clientId, MqttConnectMessage msg) {
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        boolean isSessionAlreadyStored = channelEntity != null;
        MqttConnAckMessage okResp;
        if (!msg.variableHeader().isCleanSession() && isSessionAlreadyStored) {
            okResp = createConnAck(MqttConnectReturnCode.CONNECTION_ACCEPTED, true);
        } else {
            okResp = createConnAck(MqttConnectReturnCode.CONNECTION_ACCEPTED);
        }
        if (isSessionAlreadyStored) {
            // The stored entity's channel receives this connect's clean-session flag.
            NettyAttrUtil.saveCleanSession(channelEntity.getChannel(), msg.variableHeader().isCleanSession());
        }
        return okResp;
    }
}
