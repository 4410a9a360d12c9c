/*
 * Starts the MQTT listener: a Netty server on the mqttPort setting where each connection runs a
 * read timeout, the MQTT decoder and encoder, and one shared channel handler; main then blocks
 * until the server channel closes.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.handler.MqttChannelHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

public class MqttServer {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(MqttServer.class);

    public static void main(String[] args) throws InterruptedException {
        // The same handler instance goes into every connection's pipeline, which Netty allows only
        // for a handler marked sharable.
        final MqttChannelHandler handler = new MqttChannelHandler();
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    // Read per connection, so a changed readTimeout applies to connections
                    // accepted afterwards; the value is in seconds, and a connection that receives
                    // nothing for that long is closed.
                    int readTimeout = Integer.parseInt(PushConfig.getValue("readTimeout"));
                    ch.pipeline().addLast(new ReadTimeoutHandler(readTimeout), new MqttDecoder(), MqttEncoder.INSTANCE, handler);
                }
            });
            // sync waits until the port is bound, so a bind failure is thrown here.
            Channel channel = bootstrap.bind(getMqttPort()).sync().channel();
            log.info("mqtt server started on port " + getMqttPort());
            channel.closeFuture().sync();
        } finally {
            // Runs on failure as well as after the server closes, freeing both event loop groups.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    public static int getMqttPort() {
        return Integer.parseInt(PushConfig.getValue("mqttPort"));
    }

    public static int getHttpPort() {
        return Integer.parseInt(PushConfig.getValue("httpPort"));
    }
}
