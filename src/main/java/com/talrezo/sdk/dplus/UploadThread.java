/*
 * Runs one upload attempt off the handler thread. It checks the network model, asks the sender for
 * the payload and POSTs it. The shared sender.uploading flag is raised in the constructor and
 * always lowered in finally, so one upload ends before the next begins.
 */
package com.talrezo.sdk.dplus;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 上传缓存文件中的事件: POSTs the payload as JSON to the collector with the token as a query
 * parameter, and deletes the cache file when the collector answers 200.
 */
class UploadThread extends Thread {
    private EventSender sender;

    UploadThread(EventSender sender) {
        this.sender = sender;
        // Marked here, on the handler thread, so no event moves to the cache file between this
        // point and the upload's read of it.
        sender.uploading = true;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            // In the wifi model an upload without wifi simply ends; the cache stays for a later
            // attempt.
            if (SdkSettings.sendNetModel == DplusConfig.SEND_MODEL_WIFI
                    && !"true".equals(EventSender.getWifiStatus(EventSender.context))) {
                SdkSettings.debug("upload waits for wifi");
                return;
            }
            String payload = sender.buildUploadPayload();
            if (payload == null || SdkSettings.collectUrl == null) {
                SdkSettings.debug("nothing to upload");
                return;
            }
            URL url = new URL(SdkSettings.collectUrl + "?token="
                    + URLEncoder.encode(SdkSettings.token == null ? "" : SdkSettings.token, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(payload.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            SdkSettings.debug("upload response " + code);
            // Any other code, a thrown exception or a timeout leaves the cache file in place, so
            // the same events are sent again on the next attempt.
            if (code == HttpURLConnection.HTTP_OK) {
                EventSender.deleteCache();
            }
        } catch (Exception e) {
            SdkSettings.debug("upload error " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Cleared on every path, early returns included; left set, it would keep the flag up
            // for good.
            sender.uploading = false;
        }
    }
}
