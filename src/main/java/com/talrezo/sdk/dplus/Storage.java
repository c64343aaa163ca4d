/*
 * Stores strings and ints under SharedPreferences "dplus_sdk" when given a context. With a null
 * context, it falls back to a static in-memory map that is lost with the process. The in-memory
 * map is shared by both types, and each access locks on it.
 */
package com.talrezo.sdk.dplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.UUID;

/**
 * SDK的持久化键值存储. Without a context (before setToken ran) values are kept in memory only.
 */
class Storage {
    private static final String PREFS = "dplus_sdk";
    private static final HashMap memory = new HashMap();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String getString(Context context, String key, String defValue) {
        if (context == null) {
            synchronized (memory) {
                return memory.containsKey(key) ? (String) memory.get(key) : defValue;
            }
        }
        return prefs(context).getString(key, defValue);
    }

    static void putString(Context context, String key, String value) {
        if (context == null) {
            synchronized (memory) {
                memory.put(key, value);
            }
            return;
        }
        // commit() writes to disk before returning, so a value is stored once this call ends, at
        // the cost of blocking the calling thread.
        prefs(context).edit().putString(key, value).commit();
    }

    static int getInt(Context context, String key, int defValue) {
        if (context == null) {
            synchronized (memory) {
                // In memory mode each key must be read with the type it was written with: a key
                // stored by putString and read here fails the Integer cast.
                return memory.containsKey(key) ? (Integer) memory.get(key) : defValue;
            }
        }
        return prefs(context).getInt(key, defValue);
    }

    static void putInt(Context context, String key, int value) {
        if (context == null) {
            synchronized (memory) {
                memory.put(key, value);
            }
            return;
        }
        prefs(context).edit().putInt(key, value).commit();
    }

    static String newSessionId() {
        return UUID.randomUUID().toString();
    }
}
