package com.talrezo.dailydata;

import android.os.Bundle;

public class LoadingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading_activity);

        // After 5000 ms opens SplashActivity and finishes this screen; the main looper stays free
        // to draw it meanwhile.
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                startDataActivity(SplashActivity.class);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                finishDataActivity();
            }
        }, 5000);

    }

}
