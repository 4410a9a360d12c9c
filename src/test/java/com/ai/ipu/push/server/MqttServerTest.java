/*
 * Exercises the running server beyond connect: listening, ping, disconnect cleanup, the read
 * timeout, UDP and count logging, and a custom processor wrapped around the built-in PINGREQ
 * handling; each test resets the settings and the custom processor it may have changed.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.*;

import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MqttServerTest {
    @BeforeClass
    public static void start() throws Exception {
        MqttTestClient.startServer();
    }

    @After
    public void resetSettings() {
        for (String key : new String[] { "readTimeout", "udpLogHost", "udpLogPort", "enableLog" }) {
            System.clearProperty(key);
        }
        // Puts null in place of the custom PINGREQ processor so it does not act in later tests.
        MqttProcesserManager.registerDefineProcesser(MqttMessageType.PINGREQ, null);
    }

    @Test
    public void serverListensOnMqttPort() throws Exception {
        // Only checks that a TCP connection to the configured port opens.
        new Socket(InetAddress.getLoopbackAddress(), MqttServer.getMqttPort()).close();
    }

    @Test
    public void pingGetsPingResp() throws Exception {
        MqttTestClient.connect("ping-1").assertPong();
    }

    @Test
    public void disconnectReleasesTheClient() throws Exception {
        MqttTestClient client = MqttTestClient.connect("bye-1");
        client.send(new MqttMessage(new MqttFixedHeader(MqttMessageType.DISCONNECT, false, MqttQoS.AT_MOST_ONCE, false, 0)));
        assertTrue(client.awaitClosed());
        // After DISCONNECT the server closes the channel and drops the client, so the same id
        // connects again without a duplicate refusal.
        assertNull(MqttEntityManager.getChannelEntity("bye-1"));
        MqttTestClient.connect("bye-1");
    }

    @Test
    public void idleClientIsClosed() throws Exception {
        // Read when each connection is set up, so this client gets a one second timeout; it sends
        // nothing, so the server must close it within four seconds.
        System.setProperty("readTimeout", "1");
        assertTrue(new MqttTestClient().channel.closeFuture().await(4, TimeUnit.SECONDS));
    }

    @Test
    public void udpLogGetsConnectAndDisconnect() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.setSoTimeout(5000);
            System.setProperty("udpLogHost", "127.0.0.1");
            System.setProperty("udpLogPort", String.valueOf(socket.getLocalPort()));
            MqttTestClient client = MqttTestClient.connect("udp-1");
            // The first datagram is the connect event for udp-1 and, after the client closes, the
            // next is the disconnect event; each receive waits at most five seconds.
            assertTrue(receive(socket).startsWith("event:建立连接##clientId:udp-1##"));
            client.channel.close();
            assertTrue(receive(socket).startsWith("event:断开连接##clientId:udp-1##"));
        }
    }

    private static String receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        // Decodes only the received length as UTF-8, since the event text is not ASCII.
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    public void enableLogLogsTheConnectionCount() throws Exception {
        System.setProperty("enableLog", "true");
        // Drops earlier lines so awaitLog sees only lines from this connect onwards.
        MqttTestClient.logLines.clear();
        MqttTestClient.connect("count-1");
        // The awaited fragment is built from the loopback address and the MQTT port.
        MqttTestClient.awaitLog("###11###127.0.0.1:" + MqttServer.getMqttPort() + "###");
    }

    @Test
    public void defineProcesserRunsAroundTheBuiltInOne() throws Exception {
        final List<String> calls = new ArrayList<String>();
        MqttProcesserManager.registerDefineProcesser(MqttMessageType.PINGREQ, new IMqttDefineProcesser() {
            public boolean doStart(ChannelHandlerContext ctx, MqttMessage msg) {
                calls.add("start");
                // True only on the first call, so the first ping passes and the second is stopped.
                return calls.size() == 1;
            }

            public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ack) {
                calls.add("processer " + ack.fixedHeader().messageType());
                return true;
            }

            public void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ack) {
                calls.add("end");
            }
        });
        MqttTestClient client = MqttTestClient.connect("define-1");
        client.assertPong();
        client.ping();
        // The stopped second ping gets no reply within half a second.
        assertNull(client.received.poll(500, TimeUnit.MILLISECONDS));
        // The order proves doStart runs before the built-in processor, doProcesser sees its
        // PINGRESP as the ack, doEnd follows, and a false doStart skips the rest.
        assertEquals("[start, processer PINGRESP, end, start]", calls.toString());
    }
}
