/*
 * Receives push callbacks from the Taobao agoo client and turns user messages into system
 * notifications. onUserMessage parses the JSON "body" extra into a title, text and product id,
 * counts the receipt with MobclickAgent, and passes those three values to sendMessage. sendMessage
 * posts a notification only when isTopActivy says MessageActivity is not in front; tapping the
 * notification opens NewMainActivity with the id as "productId". onRegistered broadcasts a
 * "Register_agoo" command that WelcomeActivity.CnzzBroadcastReceiver answers by binding the
 * current user, while the error and unregistration callbacks only log or count.
 */
package com.talrezo.dailydata;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.talrezo.dailydata.entity.Message;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.MessageManager;
import com.talrezo.dailydata.utils.DataLog;
import com.taobao.agoo.TaobaoNotificationBaseIntentService;
import com.taobao.agoo.TaobaoRegister;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明 自定义推送接受处理类
 */
public class TaobaoIntentService extends TaobaoNotificationBaseIntentService {
    Handler handler = new Handler();
    int testCount = 1;
    MessageManager messageManager;

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        messageManager = MessageManager.getInstance();
        DataLog.debug("TaobaoIntentService oncreate...");
    }

    @Override
    protected void onUserMessage(Context context, Intent message) {
        DataLog.debug("onUserMessage()[" + message.toString() + "]");
        DataLog.debug("onUserMessage()[" + message.getExtras() + "]");
        // Director is initialised here, before the Director.getApplicationContext() call used for
        // the event report below.
        Director.getInstance().init(this);
        String body = message.getStringExtra("body");
        String channel = message.getStringExtra("message_source");
        DataLog.debug("onMessage():[" + body + "]Channel:" + channel);
        // An empty or missing body is ignored. Malformed JSON, or an "exts" value that is not an
        // object, throws JSONException and drops the whole message without a notification.
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject jsonBody = new JSONObject(body);
                // Each field defaults to the empty string, so a key absent from the payload
                // reaches the log and the notification as "". The id alone starts as "1".
                String text = "", ticker = "", title = "", sound = "", img = "", url = "", id = "1";
                if (jsonBody.has("text")) {
                    text = jsonBody.getString("text");
                }
                if (jsonBody.has("ticker")) {
                    ticker = jsonBody.getString("ticker");
                }
                if (jsonBody.has("title")) {
                    title = jsonBody.getString("title");
                }
                if (jsonBody.has("url")) {
                    url = jsonBody.getString("url");
                }
                if (jsonBody.has("img")) {
                    img = jsonBody.getString("img");
                }
                if (jsonBody.has("sound")) {
                    sound = jsonBody.getString("sound");
                }
                if (jsonBody.has("id")) {
                    jsonBody.getString("id");
                }
                // The id comes only from the nested "exts" object. With exts {"id":"42"} it
                // becomes "42", with exts but no id it becomes "", and with no exts it stays "1".
                if (jsonBody.has("exts")) {
                    JSONObject msg = jsonBody.getJSONObject("exts");
                    if (msg != null) {
                        if (msg.has("id")) {
                            id = msg.getString("id");
                        } else {
                            id = "";
                        }
                        DataLog.info("exts id is " + id);
                    }
                }
                DataLog.info("text is " + text);
                DataLog.info("ticker is " + ticker);
                DataLog.info("title is " + title);
                DataLog.info("sound is " + sound);
                DataLog.info("img is " + img);
                DataLog.info("url is " + url);
                DataLog.info("id is " + id);
                MobclickAgent.onEvent(Director.getApplicationContext(), "receive_message");
                // Only title, text and id go on to the notification; ticker, sound, img and url
                // are read and logged but not passed further.
                sendMessage(title, text, id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendMessage(String title, String text, String id) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Message message = new Message();
        message.setTitle(title);
        message.setContent(text);
        message.setProductId(id);
        Date date = new Date();
        message.setMsgTime(date.toString());
        Bundle bundle = new Bundle();
        // When the user is already looking at MessageActivity, no notification is posted and the
        // method ends without further effect.
        if (!isTopActivy("MessageActivity")) {
            Notification notify = new Notification();
            Random r = new Random();
            // A random id gives each push its own notification instead of replacing the previous
            // one. The same value is the PendingIntent request code below, so FLAG_UPDATE_CURRENT
            // refreshes only this notification's intent, and an earlier notification keeps its own
            // productId.
            int notificationId = r.nextInt();
            notify.defaults = Notification.DEFAULT_SOUND;
            notify.icon = R.drawable.ic_launcher;
            notify.flags |= Notification.FLAG_AUTO_CANCEL;
            Intent intent = new Intent(this, NewMainActivity.class);
            bundle.putString("productId", id);
            intent.putExtras(bundle);
            DataLog.debug("productId  " + id);
            // 使用Notification机制，必须加以下flags标记位
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pending = PendingIntent.getActivity(this, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notify.setLatestEventInfo(this, title, text, pending);
            nm.notify(notificationId, notify);
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        DataLog.debug("onError");
        TextUtils.equals(errorId, "ERROR_NEED_REGISTER");
        DataLog.debug("onError()[" + errorId + "]");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Counted before the try, so the event is reported even when the registration checks below
        // throw.
        MobclickAgent.onEvent(Director.getApplicationContext(), "register_agoo");
        try {
            DataLog.debug("onRegistered()[" + registrationId + "]");
            DataLog.debug("device id[" + TaobaoRegister.getRegistrationId(context) + "]");
            // The broadcast goes out only when the agoo client reports itself registered. Its
            // "Register_agoo" command is the value that CnzzBroadcastReceiver in WelcomeActivity
            // tests for before binding the user.
            if (TaobaoRegister.isRegistered(context)) {
                Intent i = new Intent("com.talrezo.dailydata.agooregister");
                i.putExtra("command", "Register_agoo");
                context.sendBroadcast(i);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so no broadcast is sent and the callback
            // returns normally.
            DataLog.debug("onRegistered()[" + e + "]");
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        MobclickAgent.onEvent(Director.getApplicationContext(), "unregister_agoo");
        DataLog.debug("onUnregistered()[" + registrationId + "]");
    }

    /**
     * Returns true only when the front task's top activity class name ends with "." plus actName.
     * "com.talrezo.dailydata.MessageActivity" matches "MessageActivity", but a class named
     * OldMessageActivity does not, because the dot must come right before the name. When no task
     * is returned, the result is false.
     */
    public boolean isTopActivy(String actName) {
        boolean isTop = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        String cmpNameTemp = null;
        // Only the front task is requested; its top component name is logged and compared.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            cmpNameTemp = tasks.get(0).topActivity.toString();
            isTop = tasks.get(0).topActivity.getClassName().endsWith("." + actName);
        }
        DataLog.debug("cmpname:" + cmpNameTemp);
        return isTop;
    }
}
