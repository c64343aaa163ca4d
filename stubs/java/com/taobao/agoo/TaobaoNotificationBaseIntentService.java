// Stand-in for the Agoo push SDK's TaobaoNotificationBaseIntentService (outside code that can't be had):
// the service base the app's push receiver extends. It routes each intent it is started with.
package com.taobao.agoo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class TaobaoNotificationBaseIntentService extends Service {
    /** Extra naming what a delivered intent is: one of the COMMAND_ values below. */
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_ERROR = "error";
    /** Extra holding a push message's text; an intent with it is a push message. */
    public static final String EXTRA_BODY = "body";

    public static final String COMMAND_REGISTRATION = "registration";
    public static final String COMMAND_UNREGISTERED = "unregistered";
    public static final String COMMAND_ERROR = "error";

    public TaobaoNotificationBaseIntentService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Service.onStartCommand calls this for every start.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            String command = intent.getStringExtra(EXTRA_COMMAND);
            if (COMMAND_REGISTRATION.equals(command)) {
                onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            } else if (COMMAND_UNREGISTERED.equals(command)) {
                onUnregistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            } else if (COMMAND_ERROR.equals(command)) {
                onError(this, intent.getStringExtra(EXTRA_ERROR));
            } else if (intent.hasExtra(EXTRA_BODY)) {
                onUserMessage(this, intent);
            }
        }
        stopSelf(startId);
    }

    protected abstract void onUserMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
