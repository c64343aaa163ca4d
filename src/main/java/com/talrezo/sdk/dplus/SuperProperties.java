/*
 * Keeps one static map of registered properties, guarded by the class lock through every static
 * synchronized method. toJsonString gives each event the registered values together with its own.
 */
package com.talrezo.sdk.dplus;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 通过registerSuperProperty注册的属性, 合并到之后的每个事件中
 */
class SuperProperties {
    private static final HashMap properties = new HashMap();

    static synchronized void register(String key, Object value) {
        properties.put(key, value);
    }

    static synchronized void unregister(String key) {
        properties.remove(key);
    }

    static synchronized void remove(String key) {
        properties.remove(key);
    }

    static synchronized void clear() {
        properties.clear();
    }

    static synchronized Object get(String key) {
        return properties.get(key);
    }

    /**
     * JSON object text of all registered properties.
     */
    static synchronized String getAll() {
        return new JSONObject(properties).toString();
    }

    /**
     * JSON object text of the event's properties merged over the registered ones; a List value
     * becomes a JSON array.
     */
    static synchronized String toJsonString(HashMap eventProperties) {
        HashMap merged = new HashMap(properties);
        // Event values are put last, so they win on a shared key: registered {"a":1} with event
        // {"a":2} gives "a":2. The registered map itself is left unchanged.
        merged.putAll(eventProperties);
        return new JSONObject(merged).toString();
    }
}
