/*
 * Drives the connect path end to end against the real server: accepted connects are registered and
 * tagged with their id, each refusal comes back as a CONNACK code with the connection closed, and
 * allowHosts and cluster change the outcome.
 */
package com.ai.ipu.push.server;

import static io.netty.handler.codec.mqtt.MqttConnectReturnCode.*;
import static org.junit.Assert.*;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttVersion;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectProcesserTest {
    @BeforeClass
    public static void start() throws Exception {
        MqttTestClient.startServer();
    }

    @After
    public void resetSettings() {
        // Settings are read from system properties on each lookup, so clearing them keeps one
        // test's values out of the next.
        System.clearProperty("allowHosts");
        System.clearProperty("cluster");
    }

    @Test
    public void goodUserIsAcceptedAndStored() throws Exception {
        MqttTestClient.connect("good-1");
        assertEquals("good-1", NettyAttrUtil.takeClientId(MqttEntityManager.getChannelEntity("good-1").getChannel()));
        MqttTestClient kept = new MqttTestClient();
        // cleanSession false on an accepted connect must come back with session present set.
        kept.send(MqttTestClient.connectMessage("kept-1", false, "admin", "admin"));
        assertTrue(((MqttConnAckMessage) kept.take()).variableHeader().isSessionPresent());
    }

    private static MqttConnectReturnCode refusal(MqttVersion version, String clientId) throws Exception {
        MqttTestClient client = new MqttTestClient();
        // No credentials are sent, so the expected codes show that version and id are checked
        // before the password.
        client.send(MqttMessageBuilders.connect().protocolVersion(version).clientId(clientId).cleanSession(false).build());
        MqttConnectReturnCode code = ((MqttConnAckMessage) client.take()).variableHeader().connectReturnCode();
        assertTrue(client.awaitClosed());
        return code;
    }

    @Test
    public void refusalsCarryTheirCodes() throws Exception {
        assertEquals(CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION, refusal(MqttVersion.MQTT_5, "v5"));
        // An empty id with cleanSession false is rejected; the same empty id with cleanSession
        // true is accepted further down and adds exactly one registry entry.
        assertEquals(CONNECTION_REFUSED_IDENTIFIER_REJECTED, refusal(MqttVersion.MQTT_3_1_1, ""));
        assertTrue(MqttTestClient.connect("bad-pw", "admin", "wrong", CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD).awaitClosed());
        MqttTestClient.connect("no-pw", "admin", null, CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD);
        MqttTestClient.connect("no-user", null, null, CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD);
        // A refused connect leaves no registry entry.
        assertNull(MqttEntityManager.getChannelEntity("bad-pw"));

        MqttTestClient first = MqttTestClient.connect("dup-1");
        // A second connect with a live id is refused as server unavailable and closed.
        assertTrue(MqttTestClient.connect("dup-1", "admin", "admin", CONNECTION_REFUSED_SERVER_UNAVAILABLE).awaitClosed());
        // The registered channel's far end is the first client's local address, so the entry still
        // belongs to the first connection.
        assertEquals(first.channel.localAddress(), MqttEntityManager.getChannelEntity("dup-1").getChannel().remoteAddress());

        int before = MqttEntityManager.getChannelEntitys().size();
        MqttTestClient.connect("");
        assertEquals(before + 1, MqttEntityManager.getChannelEntitys().size());
    }

    @Test
    public void allowHostsDecidesWhoNeedsAPassword() throws Exception {
        System.setProperty("allowHosts", "10.0.0.1, 127.0.0.1");
        MqttTestClient.connect("trusted-1", null, null, CONNECTION_ACCEPTED);
        // A list without the client's host refuses it even with the right credentials.
        System.setProperty("allowHosts", "10.0.0.1");
        MqttTestClient.connect("outside-1", "admin", "admin", CONNECTION_REFUSED_SERVER_UNAVAILABLE);
        System.setProperty("allowHosts", "*");
        // * puts every host back under the password check, so a connect with no credentials fails.
        MqttTestClient.connect("star-1", null, null, CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD);
    }

    @Test
    public void clusterRegistersTheRoute() throws Exception {
        System.setProperty("cluster", "true");
        MqttTestClient.connect("route-1");
        // With cluster on, an accepted connect must log its route with the loopback host and the
        // configured HTTP port.
        MqttTestClient.awaitLog("clientId[route-1] host[127.0.0.1] httpPort[8080]");
    }
}
