/*
 * Validates the feedback text on the UI thread, sends it through NetManager on subHandler, then
 * returns to mainHandler to dismiss the loading dialog and report the result. Each tap first
 * records an analytics event. Errors thrown during the send go to the base class as MSG_EXCEPTION
 * instead. Both back controls close the screen with the same slide-out animation.
 */
package com.talrezo.dailydata;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.view.LoadingDialog;
import com.talrezo.sdk.dplus.Dplus;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;

/**
 * Sends the user's feedback text and closes the screen once the server takes it.
 */
public class FeedbackActivity extends BaseActivity {

    private EditText editFeedBack;

    private TextView topTextTitle;
    private Button topBtnEdit;
    private ImageView topLeftBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        subLogTag = "FeedbackAct-";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_feedback);

        initView();

        // Created after initView, but the send listener only reads it on a click, after onCreate
        // has finished.
        loadingDialog = new LoadingDialog(this);

    }

    public void initView() {
        topTextTitle = (TextView) findViewById(R.id.topTextTitle);
        topTextTitle.setText(R.string.set_feedback);

        editFeedBack = (EditText) findViewById(R.id.edit_feedback);

        topBtnEdit = (Button) findViewById(R.id.btn_feedback);
        topBtnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                String id = Dplus.getDistinctId();
                // Keeps only the last four characters of the distinct id, so "abc12345" is
                // reported as the prefix plus "2345". The id must be at least four characters
                // long, or substring throws.
                map.put("用户匿名编号", "用户"+id.substring(id.length()-4, id.length()));
                // The event is recorded before validation, so empty or too-long submissions are
                // counted too.
                Dplus.track("提交意见", map);

                final String content = editFeedBack.getText().toString();
                // toString never returns null here, so only the empty check matters. Exactly 200
                // characters is accepted and 201 is rejected.
                if (content == null || content.length() == 0) {
                    toast(R.string.sub_feedback_error1);
                } else if (content.length() > 200) {
                    toast(R.string.sub_feedback_error2);
                } else {
                    DataLog.debug("feedback content: " + content);
                    // The dialog is shown before the request is posted, so it is up for the whole
                    // background call and every path below dismisses it.
                    loadingDialog.show(R.string.sub_feedback_conn);
                    subHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            boolean accepted = false;
                            try {
                                NetManager netManager = new NetManager();
                                accepted = netManager.feedback(content);
                            } catch (IOException e) {
                                // On IOException the dialog is closed and the error goes to the
                                // main handler as MSG_EXCEPTION. The screen stays open.
                                loadingDialog.dissmis();
                                sendMainHandlerMessage(MSG_EXCEPTION, e);
                                return;
                            }

                            // A refused request keeps the screen and its text; only a sent one is
                            // thanked and closes the screen.
                            final boolean sent = accepted;
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    loadingDialog.dissmis();
                                    if (!sent) {
                                        toast(R.string.login_warning_error_message);
                                        return;
                                    }
                                    MobclickAgent.onEvent(Director.getApplicationContext(), "user_feedback");
                                    toast(R.string.sub_feedback_submit);
                                    finish();
                                }
                            });
                            // Runs on the background thread right after posting, so it may log
                            // before or after the main-thread runnable shows its toast.
                            DataLog.debug("feedback : " + accepted);
                        }
                    });
                }
            }
        });

        topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
        topLeftBack.setVisibility(View.VISIBLE);
        topLeftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishDataActivity();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        // The larger back area and the back icon do the same thing, so a tap anywhere in that area
        // closes the screen.
        findViewById(R.id.topLeftBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishDataActivity();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

    }

}
