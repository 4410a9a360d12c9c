/*
 * Test clients share one event loop thread, and each client queues every decoded message from the
 * server for take; a static queue gathers every rendered log message for awaitLog, which consumes
 * what it reads.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.*;

import com.ai.ipu.push.server.mqtt.MqttServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.*;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.mqtt.*;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Starts the real MqttServer once on a free loopback port, speaks MQTT to it through Netty's own
 * codec, and collects the server's log lines.
 */
public class MqttTestClient {
    private static final EventLoopGroup group = new NioEventLoopGroup(1);
    public static final BlockingQueue<String> logLines = new LinkedBlockingQueue<String>();

    public final BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<MqttMessage>();
    public final Channel channel;

    public static synchronized void startServer() throws Exception {
        // A set mqttPort means a server is already up in this JVM, so every test class shares one
        // server.
        if (System.getProperty("mqttPort") != null) {
            return;
        }
        // Binding port 0 lets the OS pick a free port, which is closed again and handed to the
        // server through the mqttPort system property, which PushConfig prefers over the file.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("mqttPort", String.valueOf(socket.getLocalPort()));
        }
        // Added to the root logger, so every log4j event of the process lands in logLines.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                logLines.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        Thread server = new Thread() {
            public void run() {
                try {
                    MqttServer.main(new String[0]);
                } catch (InterruptedException e) {
                    // the test JVM ends
                }
            }
        };
        // Daemon, so the blocked main call never keeps the test JVM alive.
        server.setDaemon(true);
        server.start();
        // Retries a plain connect up to 100 times, 100 ms apart, about ten seconds, until the
        // server accepts; the probe sends no CONNECT and is closed at once.
        for (int i = 0; i < 100; i++) {
            try {
                new MqttTestClient().channel.close();
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    public MqttTestClient() throws Exception {
        // Each client adds the MQTT decoder and encoder and a last handler that puts each decoded
        // message on this client's queue; connect sync throws if the TCP connection fails.
        channel = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<Channel>() {
            protected void initChannel(Channel ch) {
                ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, new ChannelInboundHandlerAdapter() {
                    public void channelRead(ChannelHandlerContext ctx, Object msg) {
                        received.add((MqttMessage) msg);
                    }
                });
            }
        }).connect("127.0.0.1", MqttServer.getMqttPort()).sync().channel();
    }

    /** A new client, after a CONNACK that must carry the expected code. */
    public static MqttTestClient connect(String clientId, String userName, String password, MqttConnectReturnCode expected) throws Exception {
        MqttTestClient client = new MqttTestClient();
        client.send(connectMessage(clientId, true, userName, password));
        assertEquals(expected, ((MqttConnAckMessage) client.take()).variableHeader().connectReturnCode());
        return client;
    }

    public static MqttConnectMessage connectMessage(String clientId, boolean cleanSession, String userName, String password) {
        // Sets the user and password flags only for non-null values, so null omits the field
        // instead of sending it empty; the password goes as UTF-8 bytes.
        return MqttMessageBuilders.connect().clientId(clientId).protocolVersion(MqttVersion.MQTT_3_1_1).cleanSession(cleanSession).hasUser(userName != null)
                .username(userName).hasPassword(password != null).password(password == null ? null : password.getBytes(StandardCharsets.UTF_8)).build();
    }

    public static MqttTestClient connect(String clientId) throws Exception {
        // The default path: user name and password admin, and acceptance expected.
        return connect(clientId, "admin", "admin", MqttConnectReturnCode.CONNECTION_ACCEPTED);
    }

    public void send(MqttMessage message) throws InterruptedException {
        // sync waits until the write completes and throws if it failed.
        channel.writeAndFlush(message).sync();
    }

    public MqttMessage take() throws InterruptedException {
        // Waits up to five seconds, then fails the test with no message from server.
        MqttMessage message = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no message from server", message);
        return message;
    }

    public void ping() throws InterruptedException {
        send(new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGREQ, false, MqttQoS.AT_MOST_ONCE, false, 0)));
    }

    /** Pings and asserts that the next message is the PINGRESP: nothing else came first. */
    public void assertPong() throws InterruptedException {
        ping();
        assertEquals(MqttMessageType.PINGRESP, take().fixedHeader().messageType());
    }

    public void publish(String topic, MqttQoS qos, int packetId, String text) throws InterruptedException {
        // The payload is copied into a new buffer as UTF-8.
        send(MqttMessageBuilders.publish().topicName(topic).qos(qos).messageId(packetId).payload(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8)).build());
    }

    public boolean awaitClosed() throws InterruptedException {
        // True if the channel closed within five seconds.
        return channel.closeFuture().await(5, TimeUnit.SECONDS);
    }

    public static void awaitLog(String part) throws InterruptedException {
        String line;
        // Each line read is taken off the queue whether or not it matches; the wait ends when no
        // new line comes within five seconds.
        while ((line = logLines.poll(5, TimeUnit.SECONDS)) != null) {
            if (line.contains(part)) {
                return;
            }
        }
        fail("no log line with " + part);
    }
}
