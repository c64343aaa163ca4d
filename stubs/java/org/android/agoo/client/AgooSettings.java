// Stand-in for the Agoo push SDK's AgooSettings (outside code that can't be had): the SDK's run
// mode and debug switch, kept as set.
package org.android.agoo.client;

import android.content.Context;

public class AgooSettings {
    public enum Mode {
        RELEASE
    }

    private static Mode mode = Mode.RELEASE;
    private static boolean debugMode;

    private AgooSettings() {
    }

    public static void setAgooMode(Context context, Mode m) {
        mode = m;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }
}
