// Stand-in for Umeng's MobclickAgent (an outside analytics service that can't be had): it logs the
// events and page resumes/pauses it is given.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Unlike Umeng's SDK, which uploads these, nothing leaves the device.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "onEvent " + eventId);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context);
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context);
    }
}
