/*
 * Runs the startup screen: it checks connectivity, refreshes server info and the app version,
 * offers an update, and then forwards to the first real screen. onCreate starts the chain through
 * initCheck, which runs checkNet after 300 ms on mainHandler. checkServer then moves the network
 * work onto subHandler, where checkVersion either raises the update dialog through a
 * MSG_HAS_UPDATE message or calls init directly. init prepares the welcome data and posts
 * forwardMain, which picks the guide, password or main screen and finishes this activity. The
 * isCheckAndForward flag, cleared by the back key, stops any step that has not yet passed its
 * check.
 */
package com.talrezo.dailydata;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.talrezo.dailydata.manager.AgooManager;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.PasswordManager;
import com.talrezo.dailydata.manager.PreferenceManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.manager.UpdateManager;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataNetUtils;
import com.talrezo.dailydata.view.TextProgressBar;
import com.talrezo.sdk.dplus.Dplus;
import com.talrezo.sdk.dplus.DplusConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class WelcomeActivity extends BaseActivity {
    PasswordManager passwordManager;
    UpdateManager updateManager;
    private TextProgressBar textProgressBar;
    private LinearLayout layoutReload;
    /**
     * The three steps are kept as fields so that onKeyDown can remove whichever ones are still
     * queued.
     */
    Runnable checkServer, forwardMain, checkStart;
    private LinearLayout layout;
    /**
     * Gates checkStart, the version step inside checkServer, and forwardMain. Only onKeyDown
     * changes it, and only to false.
     */
    boolean isCheckAndForward = true;

    private static final int MSG_HAS_UPDATE = 100;
    private static final int REQ_CODE_FORWARD_BROWER = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        DplusConfig.setToken(this, "YOUR_DPLUS_TOKEN");
        DplusConfig.setChannel("official");
        DataLog.info("Welcome onCreate: ");
        passwordManager = new PasswordManager(this);
        updateManager = new UpdateManager();
        updateManager.updateNativeInfo();
        layoutReload = (LinearLayout) findViewById(R.id.layout_reload);
        // Tapping reload, or the retry text in the progress area, restarts the whole chain from
        // the network check.
        View.OnClickListener reload = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                layoutReload.setVisibility(LinearLayout.GONE);
                DataLog.debug("Serial onCreate");
                initCheck();
            }
        };
        layoutReload.setOnClickListener(reload);
        textProgressBar = (TextProgressBar) findViewById(R.id.progressBarText);
        textProgressBar.setBtnOnClickListener(reload);
        initCheck();
        layout = (LinearLayout) findViewById(R.id.slogo_layout);
        // An empty saved path falls back to the bundled background. So does a path that
        // createFromPath cannot decode, because it then returns null.
        String sLogoPath = PreferenceManager.readSharedPreferences("slogo_path", "");
        if (sLogoPath.equals("")) {
            layout.setBackgroundResource(R.drawable.bg);
        } else {
            Drawable bgDrawable = BitmapDrawable.createFromPath(sLogoPath);
            if (bgDrawable != null) {
                layout.setBackgroundDrawable(bgDrawable);
            } else {
                layout.setBackgroundResource(R.drawable.bg);
            }
        }
        Dplus.track("新建文档", null);
    }

    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        // The base class sees every message first. MSG_HAS_UPDATE comes from checkVersion when a
        // download URL is set.
        switch (msg.what) {
        case MSG_HAS_UPDATE:
            hasUpdate(msg);
            break;
        default:
            break;
        }
    }

    /**
     * Both buttons lead on to init. The positive one opens the download URL, and init then runs
     * from onActivityResult once the user returns. The negative one posts init to subHandler at
     * once.
     */
    public void hasUpdate(Message msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(StatusManager.current_download_describe);
        builder.setTitle(R.string.set_checkversion);
        builder.setPositiveButton(R.string.title_sure, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MobclickAgent.onEvent(Director.getApplicationContext(), "auto_checkversion");
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(StatusManager.current_download_url));
                // Started for a result with REQ_CODE_FORWARD_BROWER, so coming back from the
                // browser resumes startup in onActivityResult.
                startActivityForResult(in, REQ_CODE_FORWARD_BROWER);
            }
        });
        builder.setNegativeButton(R.string.title_cancle, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MobclickAgent.onEvent(Director.getApplicationContext(), "cancel_auto_checkversion");
                subHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        init();
                    }
                });
            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DataLog.debug("requestCode:" + requestCode + " resultCode" + resultCode);

        // The result code is not checked, so startup resumes however the browser screen was
        // closed; other request codes are ignored.
        switch (requestCode) {
        case REQ_CODE_FORWARD_BROWER:
            subHandler.post(new Runnable() {

                @Override
                public void run() {
                    init();
                }
            });
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DataLog.info("welcome:onKeyDown:KEYCODE_BACK");

            // Clearing the flag stops steps that are already running from going further, because
            // each step checks the flag before continuing. Removing the callbacks drops the steps
            // still queued. Returning super keeps the normal back handling.
            isCheckAndForward = false;
            if (mainHandler != null) {
                if (checkStart != null) {
                    mainHandler.removeCallbacks(checkStart);
                }
                if (forwardMain != null) {
                    mainHandler.removeCallbacks(forwardMain);
                }
            }
            if (subHandler != null) {
                subHandler.removeCallbacks(checkServer);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing if the progress bar is not bound. Otherwise it shows the network-check text and
     * queues checkStart for 300 ms later, which calls checkNet only while isCheckAndForward is
     * still true.
     */
    public void initCheck() {
        if (textProgressBar != null) {
            textProgressBar.setText(R.string.check_net_message);
            textProgressBar.progressStart();
            checkStart = new Runnable() {

                @Override
                public void run() {
                    if (isCheckAndForward) {
                        DataLog.debug("Serial initCheck");
                        checkNet();
                    }
                }
            };
            mainHandler.postDelayed(checkStart, 300);

        }
    }

    public void checkNet() {
        DataLog.debug("Serial checkNet");
        // A network state of 0 is treated as offline. Progress stops, the reload layout appears,
        // and nothing more happens until the user taps it.
        if (DataNetUtils.getNetworkState(this) == 0) {
            textProgressBar.setText(R.string.check_no_net_message);
            textProgressBar.progressStop();
            layoutReload.setVisibility(LinearLayout.VISIBLE);
        } else {
            checkServer();
        }
    }

    public void checkServer() {
        textProgressBar.setText(R.string.check_server_info_message2);
        checkServer = new Runnable() {

            @Override
            public void run() {
                try {
                    DataLog.debug("Serial checkServer");
                    // An IOException from the refresh is only printed, and the version check still
                    // follows.
                    updateManager.updatePurlInfo(WelcomeActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (isCheckAndForward) {
                    checkVersion();
                }
                // Runs whether or not the version step ran.
                AgooManager.checkBindStatus();
            }
        };
        subHandler.post(checkServer);

    }

    /**
     * Runs on subHandler as part of checkServer. A non-null StatusManager.current_download_url
     * after the check means an update is offered, so the dialog is raised through mainHandler.
     * With no URL, startup goes straight to init on the same handler.
     */
    private void checkVersion() {
        NetManager netManager = new NetManager();
        try {
            netManager.checkVersion(NetManager.AUTO_CHECK);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (StatusManager.current_download_url != null) {
            Message msg = mainHandler.obtainMessage();
            msg.what = MSG_HAS_UPDATE;
            mainHandler.sendMessage(msg);
        } else {
            init();
        }
    }

    /**
     * Called in this class only from work on subHandler, so the welcome setup and the sleep stay
     * off mainHandler. On IOException the retry controls are shown through mainHandler,
     * MSG_EXCEPTION is sent, and forwarding is skipped.
     */
    private void init() {
        try {
            updateManager.initWelcome(this);
        } catch (IOException e) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    textProgressBar.setText("");
                    textProgressBar.progressStop();
                    layoutReload.setVisibility(LinearLayout.VISIBLE);
                }
            });

            sendMainHandlerMessage(MSG_EXCEPTION, e);
            DataLog.error(e.toString());
            return;
        }

        try {
            // Together with the 300 ms postDelayed below, this holds the welcome screen for at
            // least 600 ms after initWelcome succeeds.
            Thread.sleep(300);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        forwardMain = new Runnable() {

            @Override
            public void run() {

                if (isCheckAndForward) {
                    // The guide screen wins when initGuide returns true. Next comes the password
                    // screen, when the lock is on and a password exists. Otherwise the main screen
                    // opens.
                    if (updateManager.initGuide()) {
                        Dplus.track("首次启动APP", null);
                        startDataActivity(SplashActivity.class);
                    } else if (passwordManager.getOffOnState() && passwordManager.havePassword()) {
                        Intent intent = new Intent(WelcomeActivity.this, PasswordSettingActivity.class);
                        intent.putExtra("isPasswordValid", true);
                        startDataActivity(intent);
                    } else {
                        startDataActivity(NewMainActivity.class);
                    }
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    finishDataActivity();
                }
            }
        };
        mainHandler.postDelayed(forwardMain, 300);
    }

    /**
     * Answers the "Register_agoo" broadcast sent by TaobaoIntentService.onRegistered and ignores
     * any other command. Binding runs on a new thread, and its result is only logged.
     */
    public static class CnzzBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if (TextUtils.equals(command, "Register_agoo")) {
                DataLog.debug("CNZZ broadcast receiver ");
                new Thread() {
                    public void run() {
                        boolean bound = AgooManager.bindUser(StatusManager.current_user);
                        DataLog.debug("bindUser " + bound);
                    }
                }.start();

            }
        }

    }
}
