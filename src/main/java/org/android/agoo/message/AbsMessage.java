/*
 * Base for message channels: subclasses implement start, destroy and ping, and pass raw response
 * text to handlerMessage. handlerMessage parses that text with MtopResponseHelper and forwards the
 * results to the MessageHandler given at construction. On success, each entry of the data's
 * message_list array goes to onHandleMessage as a JSON string. On failure, the return code is
 * logged and two device-token codes become onHandleError calls. App key, secret, ttId and device
 * token are settable values kept for subclasses and callers.
 */
package org.android.agoo.message;

import android.content.Context;
import android.text.TextUtils;

import org.android.agoo.log.AgooLog;
import org.android.agoo.log.UTHelper;
import org.android.agoo.net.mtop.MtopResponseHelper;
import org.android.agoo.net.mtop.Result;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsMessage {
    private static final String TAG = "AbsMessage";
    /**
     * Context, handler, key, secret and token are volatile, so a value set on one thread is seen
     * by others; ttId is not volatile.
     */
    protected volatile Context context;
    private volatile MessageHandler handler;
    protected volatile String appKey;
    protected volatile String appSecret;
    protected String ttId;
    private volatile String deviceToken;

    protected AbsMessage(Context context, MessageHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    protected String getAppSecret() {
        return appSecret;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    protected String getAppKey() {
        return appKey;
    }

    public String getTtId() {
        return ttId;
    }

    public void setTtId(String ttId) {
        this.ttId = ttId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * @return 返回deviceToken
     */
    public String getDeviceToken() {
        return deviceToken;
    }

    protected void handlerError(String err) {
        handler.onHandleError(err);
    }

    /**
     * Both outcomes are logged through UTHelper. Any Throwable from parsing, or from the handler
     * during delivery, is caught here and recorded as a parse error, so the caller never sees an
     * exception.
     */
    protected void handlerMessage(String data) {
        try {

            Result result = MtopResponseHelper.parse(data);
            if (result.isSuccess()) {
                handlerMessageSuccess(result.getData());
            }
            if (!result.isSuccess()) {
                UTHelper.messageHttpErrorLog(context, result.getRetCode());
                handlerMessageError(result.getRetCode());
            }

        } catch (Throwable e) {
            UTHelper.messageParseErrorLog(context, data);
            AgooLog.w(TAG, "handlerMessage", e);
        }

    }

    /**
     * Only ER_PARAM_DEVICE_TOKEN and ER_BIZ_NO_MULTIPLEX reach the handler, both as
     * ERROR_DEVICETOKEN_NULL. The other codes matched below, and any code not listed, lead to no
     * handler call.
     */
    private void handlerMessageError(String retCode) {

        if (TextUtils.equals(retCode, "ER_PARAM_DEVICE_TOKEN")) {
            handlerError("ERROR_DEVICETOKEN_NULL");
        } else if (TextUtils.equals(retCode, "ER_BIZ_NO_MULTIPLEX")) {
            handlerError("ERROR_DEVICETOKEN_NULL");
        } else if (TextUtils.equals(retCode, "API_STOP_SERVICE") || TextUtils
            .equals(retCode, "ERRCODE_AUTH_REJECT") || TextUtils
            .equals(retCode, "ERRCODE_APP_ACCESS_API_FAIL") || TextUtils
            .equals(retCode, "ERR_SID_INVALID")) {

        } else if (TextUtils.equals(retCode, "ER_PARAM") || TextUtils
            .equals(retCode, "FAIL")) {
        } else if (retCode.endsWith("FAIL_SYS_PARAM")) {
        } else if (retCode.endsWith("FAIL_SYS_SERVLET")) {
        } else if (retCode.endsWith("FAIL_SYS_HSF")) {
        }

    }

    /**
     * Expects data as a JSON object holding a message_list array, and flags lists of five or more
     * entries through UTHelper.messageSizeLarge. Entries are delivered in array order. If one
     * entry is not an object, getJSONObject throws: earlier entries stay delivered, the rest are
     * dropped, and the failure is logged. An empty list delivers nothing.
     */
    private void handlerMessageSuccess(String data) {
        try {
            JSONObject tmp = new JSONObject(data);
            JSONArray array = tmp.getJSONArray("message_list");

            int size = array.length();
            if (size >= 5) {
                UTHelper.messageSizeLarge(context);
            }
            for (int i = 0; i < size; i++) {
                JSONObject json = array.getJSONObject(i);
                if (json != null) {
                    String msg = json.toString();
                    if (!TextUtils.isEmpty(msg)) {
                        handler.onHandleMessage(msg);
                    }
                }
            }
        } catch (JSONException e) {
            UTHelper.messageParseErrorLog(context, data);
            AgooLog.e(TAG, "handlerMessage1", e);
        }
    }

    public abstract void start();

    public abstract void destroy();

    /**
     * ping 测试是否可以访问
     */
    public abstract boolean ping();
}
