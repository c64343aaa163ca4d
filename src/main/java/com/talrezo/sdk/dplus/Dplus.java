/*
 * A static entry point that tracks named events with properties and groups them into sessions.
 * Each track call builds a fresh map of IP and Wi-Fi state, distinct id, session id, any pending
 * duration from timeEvent, the caller's properties and the channel. It then hands the map to the
 * one EventSender made in the static initializer. onResume and onPause keep a shared activity
 * count and a quit time in Storage to decide when a new session starts. DplusConfig.context is
 * read once when this class loads, so DplusConfig.setToken has to run before Dplus is first used.
 */
package com.talrezo.sdk.dplus;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashMap;

/**
 * SDK工具类，所有核心调用的入口
 */
public class Dplus {
    /**
     * Maps an event name to its start time in milliseconds. timeEvent fills it and track empties
     * it per event; a second timeEvent for the same name restarts that clock.
     */
    private static HashMap timeEvents = new HashMap();

    public static final String DURATION = "duration";

    private static EventSender eventSender;

    private Dplus() {
    }


    static {
        // Runs once on class load, and the sender keeps the context it is given here.
        eventSender = EventSender.create(DplusConfig.context);
    }

    /**
     * 清楚通过identify设置的id
     */
    public static void clear() {
        // A null value removes the stored id, so getDistinctId falls back to the IMEI again.
        Storage.putString(DplusConfig.context, "distinc_id", null);
        // Also drops super properties, unlike identify, which touches only the id.
        SuperProperties.clear();
    }

    /**
     * 清楚通过registerSuperProperty设置的property
     */
    public static void clearSuperProperties() {
        SuperProperties.clear();
    }

    /**
     * 返回通过identify设置的id
     *
     * @return 以identify设置的id或者手机的IMEI.
     */
    public static String getDistinctId() {
        // The IMEI is read on every call as the default, even when an identified id is stored.
        return Storage.getString(DplusConfig.context, "distinc_id", EventSender.getImei(DplusConfig.context));
    }

    /**
     * 返回通过registerSuperProperty设置的property
     *
     * @return 通过registerSuperProperty设置的property
     */
    public static String getSuperProperties() {
        return SuperProperties.getAll();
    }

    /**
     * 返回单个通过registerSuperProperty设置的property
     *
     * @param key 参数key
     * @return 单个通过registerSuperProperty设置的property
     */
    public static Object getSuperProperty(String key) {
        return SuperProperties.get(key);
    }

    /**
     * 设置用户ID,可以是注册的用户ID(如果有的话),也可以是设备ID,默认为设备IMEI
     *
     * @param distinctId 用户的ID
     */
    public static void identify(String distinctId) {
        Storage.putString(DplusConfig.context, "distinc_id", distinctId);
    }

    /**
     * 进程结束时记录退出时间并发送会话结束事件
     */
    public static void onKillProcess() {
        try {
            SdkSettings.debug("onKillProcess" + SdkSettings.activityCount);
            // Resetting the count to 0 makes the next onResume treat the app as freshly opened and
            // check the session timeout.
            SdkSettings.activityCount = 0;
            Storage.putString(DplusConfig.context, "quit_time", "" + System.currentTimeMillis());
            Dplus.track("$_session_end", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 页面暂停时减少计数，所有页面都暂停时记录退出时间
     *
     * @param activity 当前页面
     */
    public static void onPause(Activity activity) {
        try {
            SdkSettings.debug("onPause" + SdkSettings.activityCount);
            // Unbalanced calls could push the count below zero, and clamping it to 0 keeps the
            // next onResume on its session-check path. The quit time is written only when the last
            // counted page pauses.
            SdkSettings.activityCount = SdkSettings.activityCount - 1;
            if (SdkSettings.activityCount <= 0) {
                SdkSettings.activityCount = 0;
                Storage.putString(DplusConfig.context, "quit_time", "" + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 页面恢复时增加计数，超过会话超时后开始新的会话
     *
     * @param activity 当前页面
     */
    public static void onResume(Activity activity) {
        try {
            SdkSettings.debug("onResume" + SdkSettings.activityCount);
            // Only the first resume after every page has paused checks the session; later resumes
            // only raise the count.
            if (SdkSettings.activityCount <= 0) {
                SdkSettings.activityCount = 0;
                long now = System.currentTimeMillis(); // 当前时间
                String initT = Storage.getString(DplusConfig.context, "init_time", "0");
                String quitT = Storage.getString(DplusConfig.context, "quit_time", "0");

                Long initTime = Long.parseLong(initT);
                Long quitTime = Long.parseLong(quitT);
                // The length of the last session in seconds. For example, init 1,000,000 ms and
                // quit 1,090,000 ms give 90.
                Long timeSpace = (quitTime - initTime) / 1000;
                // A new session starts only when now is past both the init time and the quit time
                // plus sessionTimeout seconds. With a 30 s timeout, init 1,000,000 and quit
                // 1,090,000, a resume at 1,110,000 keeps the session and one at 1,130,000 starts a
                // new one. A kept session leaves init_time and the session id unchanged.
                if (initTime != 0 && quitTime != 0 && quitTime >= initTime) {
                    // 间隔大于0
                    if (now > initTime + SdkSettings.sessionTimeout * 1000 && now > quitTime + SdkSettings.sessionTimeout * 1000) {
                        // 发送session_start
                        SdkSettings.sessionId = Storage.newSessionId();
                        SdkSettings.debug("onResume" + initTime + "---" + quitTime + "---" + timeSpace);

                        HashMap sessionProperties = new HashMap();
                        sessionProperties.put("$_session_time", "" + timeSpace);

                        Dplus.track("$_session_start", sessionProperties);
                        // 重置init_time
                        Storage.putString(DplusConfig.context, "init_time", "" + System.currentTimeMillis());
                    }
                } else {
                    // Reached on first launch, when either stored time is 0, or when the quit time
                    // is before the init time. The session id is not renewed on this path.
                    Dplus.track("$_session_start", null);
                    Storage.putString(DplusConfig.context, "init_time", "" + System.currentTimeMillis());
                }

            }
            // Runs on every path, including right after a new session starts.
            SdkSettings.activityCount = SdkSettings.activityCount + 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册一个额外的上下文环境参数
     *
     * @param key   参数key
     * @param value 参数值
     */
    public static void registerSuperProperty(String key, Object value) {
        SuperProperties.register(key, value);
    }

    /**
     * 开始记录指定事件的持续时间, 自动添加到下次调用track时上报属性中, key为duration
     *
     * @param event 事件名称
     */
    public static void timeEvent(String event) {
        // The duration is measured up to the next track of the same name, and a timer that is
        // never tracked stays in the map.
        timeEvents.put(event, System.currentTimeMillis());
    }

    /**
     * 跟踪一个行为
     *
     * @param eventName  行为名称
     * @param properties 行为属性
     */
    public static void track(String eventName, HashMap properties) {

        try {
            // A new map for each call, so the caller's map is not modified here.
            HashMap propertiesCopy = new HashMap();

            // getIpAddress returns null only when there is no context, so ip and wifi are
            // normally attached.
            if (EventSender.getIpAddress(DplusConfig.context) != null) {
                propertiesCopy.put(DplusConfig.IP, EventSender.getIpAddress(DplusConfig.context));
                propertiesCopy.put(DplusConfig.WIFI, EventSender.getWifiStatus(DplusConfig.context));
            }

            if (Dplus.getDistinctId() != null) {
                propertiesCopy.put(DplusConfig.DISTINCT_ID, Dplus.getDistinctId());
            }

            if (SdkSettings.sessionId != null) {
                propertiesCopy.put("$_sessionid", SdkSettings.sessionId);
            }

            if (timeEvents.containsKey(eventName)) {
                Long startTime = (Long) timeEvents.get(eventName);
                propertiesCopy.put(DURATION, System.currentTimeMillis() - startTime);
                timeEvents.remove(eventName);
            }
            // Caller properties go in after the built-in ones, so they can override ip, wifi,
            // distinct id, session id or duration. The channel is put last and always wins.
            if (properties != null) {
                propertiesCopy.putAll(properties);
            }

            propertiesCopy.put(DplusConfig.CHANNEL, SdkSettings.channel);
            eventSender.enqueueEvent(eventName, propertiesCopy);
        } catch (Exception e) {
            SdkSettings.debug("INITIAL_VIEW_TIME error");
        }
    }

    /**
     * 跟踪一个行为
     *
     * @param eventName  行为名称
     * @param properties 行为属性
     * @param tags       每个事件设置tag
     */
    public static void track(String eventName, HashMap properties, String tags) {
        // Builds the same map as the two-argument track, then adds the tags list before the
        // channel.
        try {
            HashMap propertiesCopy = new HashMap();

            if (EventSender.getIpAddress(DplusConfig.context) != null) {
                propertiesCopy.put(DplusConfig.IP, EventSender.getIpAddress(DplusConfig.context));
                propertiesCopy.put(DplusConfig.WIFI, EventSender.getWifiStatus(DplusConfig.context));
            }

            if (Dplus.getDistinctId() != null) {
                propertiesCopy.put(DplusConfig.DISTINCT_ID, Dplus.getDistinctId());
            }

            if (SdkSettings.sessionId != null) {
                propertiesCopy.put("$_sessionid", SdkSettings.sessionId);
            }

            if (timeEvents.containsKey(eventName)) {
                Long startTime = (Long) timeEvents.get(eventName);
                propertiesCopy.put(DURATION, System.currentTimeMillis() - startTime);
                timeEvents.remove(eventName);
            }

            if (properties != null) {
                propertiesCopy.putAll(properties);
            }
            // tags is a comma-separated list. Null or empty adds nothing. Because it is set after
            // properties, it overrides a caller "tags" key.
            if (tags != null && tags.length() > 0) {
                // split keeps inner empty entries: "a,,b" gives three elements, one of them empty.
                propertiesCopy.put(DplusConfig.TAGS, Arrays.asList(tags.split(",")));
            }
            propertiesCopy.put(DplusConfig.CHANNEL, SdkSettings.channel);
            eventSender.enqueueEvent(eventName, propertiesCopy);
        } catch (Exception e) {
            SdkSettings.debug("INITIAL_VIEW_TIME error");
        }
    }

    public static void unregisterSuperProperty(String key) {
        SuperProperties.unregister(key);
    }
}
