/*
 * These tests drive the MQTT push server end to end through MqttTestClient: one server for the
 * whole class, clients connected by id, and packets sent and then taken in arrival order. The
 * helpers subscribe to two topics under message id 7, check that the next publish matches a topic,
 * QoS and text, and read the id off an acknowledgement. Each take must match the next expected
 * packet, so the order of steps matters. Every test uses its own client ids and topics because the
 * server, and the channel state MqttEntityManager keeps by client id, is shared by all tests.
 */
package com.ai.ipu.push.server;

import static io.netty.handler.codec.mqtt.MqttQoS.*;
import static org.junit.Assert.*;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;

import io.netty.handler.codec.mqtt.*;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class PublishSubscribeTest {
    /**
     * Runs once before any test, so every test shares one running server.
     */
    @BeforeClass
    public static void start() throws Exception {
        MqttTestClient.startServer();
    }

    private static MqttSubAckMessage subscribe(MqttTestClient client, String topic, MqttQoS qos, String topic2, MqttQoS qos2) throws Exception {
        client.send(MqttMessageBuilders.subscribe().messageId(7).addSubscription(qos, topic).addSubscription(qos2, topic2).build());
        // The cast assumes the next packet is the SUBACK; any other packet fails with
        // ClassCastException.
        return (MqttSubAckMessage) client.take();
    }

    /** Takes the next delivery, which must be this one, and returns its packet id. */
    private static int delivery(MqttTestClient client, String topic, MqttQoS qos, String text) throws Exception {
        MqttPublishMessage publish = (MqttPublishMessage) client.take();
        // Joining the three fields into one string shows them all in a failure message, for
        // example "pub/zero AT_MOST_ONCE hello zero".
        assertEquals(topic + " " + qos + " " + text, publish.variableHeader().topicName() + " " + publish.fixedHeader().qosLevel() + " "
                + publish.payload().toString(StandardCharsets.UTF_8));
        return publish.variableHeader().packetId();
    }

    private static int messageId(MqttMessage message, MqttMessageType type) {
        assertEquals(type, message.fixedHeader().messageType());
        // The cast holds for packets with a message-id header, such as PUBACK, PUBREC and
        // UNSUBACK.
        return ((MqttMessageIdVariableHeader) message.variableHeader()).messageId();
    }

    @Test
    public void subscribeStoresTopicsAndGrantsAtMostQos1() throws Exception {
        MqttSubAckMessage subAck = subscribe(MqttTestClient.connect("sub-1"), "sub/a", AT_MOST_ONCE, "sub/b", EXACTLY_ONCE);
        assertEquals(7, subAck.variableHeader().messageId());
        // QoS 0 and 2 were requested, and 0 and 1 were granted, so the grant is capped at 1.
        assertEquals("[0, 1]", subAck.payload().grantedQoSLevels().toString());
        // The channel stores the granted QoS, not the requested EXACTLY_ONCE.
        assertEquals(AT_LEAST_ONCE, MqttEntityManager.getChannelEntity("sub-1").getTopics().get("sub/b"));
    }

    @Test
    public void publishReachesSubscribersAtTheLowerQos() throws Exception {
        MqttTestClient a = MqttTestClient.connect("pub-a");
        MqttTestClient b = MqttTestClient.connect("pub-b");
        subscribe(a, "pub/zero", AT_MOST_ONCE, "pub/one", AT_LEAST_ONCE);
        b.publish("pub/zero", AT_LEAST_ONCE, 5, "hello zero");
        assertEquals(5, messageId(b.take(), MqttMessageType.PUBACK));
        // Published at QoS 1 to a QoS 0 subscription, so the message arrives at QoS 0.
        delivery(a, "pub/zero", AT_MOST_ONCE, "hello zero");
        b.publish("pub/one", EXACTLY_ONCE, 6, "hello one");
        // A QoS 2 publish is answered with PUBREC, which carries the sender's id 6.
        assertEquals(6, messageId(b.take(), MqttMessageType.PUBREC));
        int first = delivery(a, "pub/one", AT_LEAST_ONCE, "hello one");
        b.publish("pub/one", AT_LEAST_ONCE, 6, "hello again");
        // Drops b's PUBACK for the second publish.
        b.take();
        // b reused id 6, but a's delivery ids count up on their own: if the first got n, this one
        // gets n + 1.
        assertEquals(first + 1, delivery(a, "pub/one", AT_LEAST_ONCE, "hello again"));
    }

    @Test
    public void pubAckReachesTheResponderWithNoReply() throws Exception {
        MqttTestClient a = MqttTestClient.connect("ack-a");
        subscribe(a, "ack/one", AT_LEAST_ONCE, "ack/two", AT_LEAST_ONCE);
        MqttTestClient.connect("ack-b").publish("ack/one", AT_LEAST_ONCE, 3, "ack me");
        int packetId = delivery(a, "ack/one", AT_LEAST_ONCE, "ack me");
        a.send(MqttMessageBuilders.pubAck().packetId(packetId).build());
        // A PUBACK gets no reply packet, so the test waits for the server's log line instead.
        MqttTestClient.awaitLog("clientId[ack-a] acknowledged messageId[" + packetId + "]");
        a.assertPong();
    }

    @Test
    public void unsubscribeStopsDeliveries() throws Exception {
        MqttTestClient a = MqttTestClient.connect("unsub-a");
        subscribe(a, "unsub/gone", AT_MOST_ONCE, "unsub/kept", AT_MOST_ONCE);
        a.send(MqttMessageBuilders.unsubscribe().messageId(9).addTopicFilter("unsub/gone").build());
        assertEquals(9, messageId(a.take(), MqttMessageType.UNSUBACK));
        MqttTestClient b = MqttTestClient.connect("unsub-b");
        b.publish("unsub/gone", AT_MOST_ONCE, 0, "not for a");
        b.publish("unsub/kept", AT_MOST_ONCE, 0, "for a");
        // This fails if the message for the unsubscribed topic arrived first, since takes are in
        // order.
        delivery(a, "unsub/kept", AT_MOST_ONCE, "for a");
    }
}
