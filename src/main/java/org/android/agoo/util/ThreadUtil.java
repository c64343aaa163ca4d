/*
 * Starts each given Runnable on a new, uniquely numbered background thread, and logs rather than
 * rethrows any start failure.
 */
package org.android.agoo.util;

import org.android.agoo.log.AgooLog;

/**
 * {link start client thread}
 * 
 */
public class ThreadUtil {
    private static final String TAG = "ThreadUtil";
    private static int threadInitNumber;

    /**
     * Synchronized so concurrent callers never receive the same number. The counter starts at 0
     * and only increases.
     */
    private static synchronized int nextThreadNum() {

        return threadInitNumber++;
    }

    /**
     * 启动后台线程
     * 
     * @param runnable
     */
    public static void startRunnable(Runnable runnable) {
        if (null != runnable) {
            try {
                // Threads are named agoo-thread-0, agoo-thread-1 and so on, in call order. A null
                // runnable starts nothing.
                new Thread(runnable, "agoo-thread-" + nextThreadNum()).start();
            } catch (Throwable e) {
                AgooLog.e(TAG, "startTread", e);
            }
        }
    }
}
