package com.talrezo.dailydata;

import android.os.Bundle;

public class LoadingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading_activity);

        // Pauses 5000 ms, then opens SplashActivity and finishes this screen. An interrupt cuts
        // the pause short.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startDataActivity(SplashActivity.class);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                finishDataActivity();
            }
        });

    }

}
