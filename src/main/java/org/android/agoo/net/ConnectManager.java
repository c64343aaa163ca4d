/*
 * Reads the device's active network once, in the constructor, and caches the findings: Wi-Fi or
 * mobile generation, APN, and whether a fixed WAP proxy host and port apply. The getters return
 * that snapshot and never refresh it, so a network change needs a new instance. The static ping
 * and isNetworkConnected methods stand apart from the cached state.
 */
package org.android.agoo.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import org.android.agoo.log.AgooLog;

public class ConnectManager {
    private static final String TAG = "ConnectManager";
    /**
     * Defaults to false and is set true only by checkApn; mProxy and mPort are assigned only then,
     * otherwise staying null and 0.
     */
    private boolean mUseWap = false;
    private String mApn;
    private String mProxy;
    private int mPort;
    /**
     * Stays null when there is no active network, when the mobile subtype matches no known name,
     * or when detection throws first.
     */
    private String mNetType;
    static final String WIFI = "wifi";
    static final String TYPE_WIFI = "wifi";
    static final String MOBILE = "mobile";
    static final String TYPE_3G = "3g";
    static final String TYPE_2G = "2g";
    static final String TYPE_4G = "4g";
    static final String TYPE_NONE = "none";
    static final String TYPE_UNKNOWN = "unknown";

    static final String UMTS = "umts";
    static final String GSM = "gsm";
    static final String EDGE = "edge";
    static final String CDMA = "cdma";
    static final String GPRS = "gprs";
    static final String ONEXRTT = "1xrtt";
    static final String EHRPD = "ehrpd";
    static final String EVDO0 = "evdo0";
    static final String EVDOA = "evdoa";
    static final String EVDOB = "evdob";
    static final String HSUPA = "hsupa";
    static final String HSDPA = "hsdpa";
    static final String HSPA = "hspa";
    static final String HSPA_PLUS = "hspa+";
    static final String LTE = "lte";
    static final String WIMAX = "wimax";
    static final String UMB = "umb";

    public ConnectManager(Context context) {
        checkNetworkType(context);
    }

    /**
     * Runs the system ping with one packet and a 5-second deadline, blocking until it exits. It
     * returns true only on exit status 0; a failed exec or an interrupted wait is logged and gives
     * false.
     */
    public static boolean ping(String host) {
        boolean reachable = false;
        try {
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 5 " + host);
            int status = p.waitFor();
            p.destroy();
            if (status == 0) {
                reachable = true;
            }
        } catch (Throwable e) {
            AgooLog.e(TAG, "onping", e);
        }
        return reachable;
    }

    /**
     * Upper-cases and trims the network's extra info and stores it as mApn. It then looks for the
     * WAP names as substrings; the first match sets the proxy and returns early. With no extra
     * info or no match, mUseWap ends false.
     */
    private void checkApn(Context context, NetworkInfo activeNetInfo) {
        try {
            if (activeNetInfo.getExtraInfo() != null) {
                String apn = activeNetInfo.getExtraInfo().toUpperCase().trim();

                if (apn != null) {
                    this.mApn = apn;
                    if ((apn.indexOf("CMWAP") != -1)
                        || (apn.indexOf("UNIWAP") != -1)
                        || (apn.indexOf("3GWAP") != -1)) {

                        this.mUseWap = true;
                        this.mProxy = "10.0.0.172";
                        this.mPort = 80;
                        return;
                    }

                    if (apn.indexOf("CTWAP") != -1) {
                        this.mUseWap = true;
                        this.mProxy = "10.0.0.200";
                        this.mPort = 80;
                        return;
                    }
                }
            }
            this.mUseWap = false;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * A type name of wifi (any case) means Wi-Fi and no proxy. Anything else takes the mobile
     * path: APN check first, then subtype classification. Any throw is swallowed, so fields
     * already set remain and later ones keep their defaults.
     */
    private void checkNetworkType(Context context) {
        try {
            ConnectivityManager connectManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {

                String typeName = activeNetInfo.getTypeName().toLowerCase();
                if (WIFI.equals(typeName)) {
                    this.mNetType = WIFI;
                    this.mUseWap = false;
                } else {
                    checkApn(context, activeNetInfo);
                    String subTypeName = activeNetInfo.getSubtypeName().toLowerCase();
                    checkMoblieType(subTypeName);
                }
            }
        } catch (Throwable t) {

        }
    }

    /**
     * True only when an active network exists and is connected or connecting. A missing network or
     * any exception gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectManager.getActiveNetworkInfo();
            if (info != null) {
                return info.isConnectedOrConnecting();
            }
        } catch (Throwable e) {

        }
        return false;
    }

    /**
     * Empty means none. GSM, GPRS and EDGE mean 2g. Any name starting with cdma, or the listed
     * UMTS/EVDO/HSxPA names, means 3g; for example "cdma2000" takes the prefix rule. LTE, UMB and
     * "hspa+" mean 4g; "hspa+" is not equal to "hspa", so it falls through to this last test. An
     * unmatched name leaves mNetType unchanged.
     */
    private void checkMoblieType(String subTypeName) {
        if (TextUtils.isEmpty(subTypeName)) {
            this.mNetType = TYPE_NONE;
        } else if (subTypeName.equals(GSM) || subTypeName.equals(GPRS) || subTypeName
            .equals(EDGE)) {
            this.mNetType = TYPE_2G;
        } else if (subTypeName.startsWith(CDMA) || subTypeName.equals(UMTS) || subTypeName
            .equals(ONEXRTT) || subTypeName.equals(EHRPD) || subTypeName
            .equals(EVDO0) || subTypeName.equals(EVDOA) || subTypeName
            .equals(EVDOB) || subTypeName.equals(HSUPA) || subTypeName
            .equals(HSDPA) || subTypeName.equals(HSPA)) {
            this.mNetType = TYPE_3G;
        } else if (subTypeName.equals(LTE) || subTypeName.equals(UMB) || subTypeName
            .equals(HSPA_PLUS)) {
            this.mNetType = TYPE_4G;
        }
    }

    public boolean isWapNetwork() {
        return this.mUseWap;
    }

    public String getApn() {
        return this.mApn;
    }

    public String getNetType() {
        return mNetType;
    }

    public String getProxy() {
        return this.mProxy;
    }

    public int getProxyPort() {
        return this.mPort;
    }
}
