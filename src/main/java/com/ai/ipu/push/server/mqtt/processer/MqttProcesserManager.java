/*
 * Static registry mapping each MQTT message type to at most one main processor, fixed when the
 * class loads, and at most one define processor registered at runtime. MqttChannelHandler looks up
 * both for every message.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MqttProcesserManager {
    /**
     * Holds seven fixed, unmodifiable entries. Any other type returns null and is ignored by the
     * handler.
     */
    private static final Map<MqttMessageType, IMqttProcesser> processers;
    /**
     * A mutable HashMap: registering again for the same type replaces the earlier define
     * processor.
     */
    private static final Map<MqttMessageType,IMqttDefineProcesser> defineProcessers=new HashMap<MqttMessageType,IMqttDefineProcesser>(7);
    static {
        Map<MqttMessageType, IMqttProcesser> map = new HashMap<MqttMessageType, IMqttProcesser>(7);
        map.put(MqttMessageType.CONNECT, new ConnectProcesser());
        map.put(MqttMessageType.PUBLISH,new e());
        map.put(MqttMessageType.SUBSCRIBE,new f());
        map.put(MqttMessageType.UNSUBSCRIBE,new g());
        map.put(MqttMessageType.PINGREQ,new PingReqProcesser());
        map.put(MqttMessageType.DISCONNECT, new DisconnectProcesser());
        map.put(MqttMessageType.PUBACK, new PubAckProcesser());
        processers = Collections.unmodifiableMap(map);
    }
    
    public static IMqttProcesser getProcesser(MqttMessageType type){
        return processers.get(type);
    }
    public static IMqttDefineProcesser getDefineProcesser(MqttMessageType type){
        return defineProcessers.get(type);
    }
    public static void registerDefineProcesser(MqttMessageType type,IMqttDefineProcesser defineProcesser){
        defineProcessers.put(type, defineProcesser);
    }
    
}
