/*
 * Shows one web page in a WebView, with a back arrow that closes the screen and a header whose
 * title follows the loaded page. The URL comes from the starting intent's "fromUrl" extra,
 * JavaScript is enabled, and each stop records a tracking event.
 */
package com.talrezo.dailydata;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.sdk.dplus.Dplus;

public class WebViewActivity extends BaseActivity {
    private String strUrl;

    private ImageView topLeftBack;
    private TextView topTextTitle;
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        subLogTag = "webAct-";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        Intent intent = getIntent();
        // The starting intent must carry extras holding "fromUrl". The bundle is read with no
        // check, and the value is loaded as is at the end of initView.
        strUrl = intent.getExtras().getString("fromUrl");
        initView();
    }

    public void initView() {
        topTextTitle = (TextView) findViewById(R.id.topTextTitle);
        topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
        topLeftBack.setVisibility(View.VISIBLE);
        topLeftBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishDataActivity();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        web = (WebView) findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning the default false lets links followed inside the page load in this
                // WebView rather than in another app.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                DataLog.debug(view.getTitle());
                // The header changes only when a page finishes loading, so it keeps its previous
                // text until then.
                topTextTitle.setText(web.getTitle());

                super.onPageFinished(view, url);
            }

        });

        web.loadUrl(strUrl);
    }

    @Override
    protected void onStop() {
        Dplus.track("查看操作指南", null);
        super.onStop();
    }


}
