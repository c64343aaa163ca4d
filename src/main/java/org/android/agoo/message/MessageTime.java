/*
 * Supplies connection and heartbeat timing values, each with a shorter variant chosen when isTest
 * is set. Fixed values are returned directly. Jittered ones pass a base through
 * getRandomConnectInterval, which mixes in the device token given at construction and enforces a
 * floor of 2000.
 */
package org.android.agoo.message;

import org.android.agoo.util.MurmurHashUtil;

class MessageTime {
    private boolean isTest = false;
    private String deviceToken;

    MessageTime(boolean isTest, String deviceToken) {
        this.isTest = isTest;
        this.deviceToken = deviceToken;
    }

    long getHeartInterval() {
        return isTest ? 40000L : 300000L;
    }

    long getCheckHeartInterval() {
        return isTest ? 20000L : 120000L;
    }

    long getInitConnectInterval() {
        // Not jittered: 1000 in test mode and 2000 otherwise.
        return isTest ? 1000L : 1000L * 2;
    }

    long getErrorConnectInterval() {
        return isTest ? getRandomConnectInterval(1000L * 5) : getRandomConnectInterval(
            1000L * 10);
    }

    long getScreenOnInterval() {
        return isTest ? getRandomConnectInterval(2000) : getRandomConnectInterval(5000);
    }

    long getNetworkChanageConnectInterval() {

        return isTest ? getRandomConnectInterval(2000) : getRandomConnectInterval(5000);
    }

    long getHeartTimeoutConnectInterval() {
        return isTest ? getRandomConnectInterval(1000L * 5) : getRandomConnectInterval(
            1000L * 20);
    }

    long getHostConnectInterval() {
        return isTest ? getRandomConnectInterval(1000L * 5) : getRandomConnectInterval(
            1000L * 15);
    }

    /**
     * Passes the base and the device token to MurmurHashUtil.getRandom and raises any result at or
     * below 2000 to 2000. For example, the test screen-on base of 2000 can never yield less than
     * 2000.
     */
    long getRandomConnectInterval(long value) {
        long interval = MurmurHashUtil.getRandom(value, deviceToken);
        if (interval <= 2000) {
            interval = 2000;
        }
        return interval;
    }

    public long getConnectTimeout() {
        return isTest ? 1000L * 5 : 1000L * 40;
    }

    long getNetworkErrorConnectInterval() {
        return isTest ? 1000L * 5 : 1000L * 10;
    }

    long getNetworkWapConnectInterval() {
        return isTest ? 1000L * 5 : 1000L * 10;
    }

    long getMaxConnectInterval() {
        return isTest ? 1000L * 60 * 10 : 1000L * 60 * 30;
    }

    long getHeartMinInterval() {
        return isTest ? 10000L : 60000;
    }

}
