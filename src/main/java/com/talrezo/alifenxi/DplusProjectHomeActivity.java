/*
 * Shows one Dplus project page in a WebView, copying the app's HTTP session cookies into the
 * WebView first. The page URL arrives as the "project_url" extra. Links to the same host open a
 * new instance of this activity, so each page sits on its own back-stack entry, while links to
 * other hosts load inside the current view. The page title replaces the toolbar title once loading
 * ends, and a "more" panel offers the event, bookmark and funnel lists.
 */
package com.talrezo.alifenxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrezo.dailydata.BaseActivity;
import com.talrezo.dailydata.R;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataNetUtils;
import com.talrezo.dailydata.utils.DataTools;
import com.talrezo.dailydata.view.LoadingDialog;

import java.util.HashMap;

import org.apache.http.cookie.Cookie;

public class DplusProjectHomeActivity extends BaseActivity {
	private WebView web;
	private String web_url = "";
	private TextView topTextTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_main);

		Intent intent = getIntent();
		// The "project_url" extra is required; both the product list and the link handler below
		// supply it.
		web_url = intent.getExtras().getString("project_url");

		this.initLeftMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume; on first start this follows the load already issued in
		// initLeftMenu.
		this.web.loadUrl(web_url);
	}

	@SuppressWarnings("deprecation")
	public static void synCookies(Context context, String url) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		DataLog.debug(DataNetUtils.strCookies);
		for (int i = 0; i < DataNetUtils.list_cookies.size(); i++) {
			Cookie cookie = DataNetUtils.list_cookies.get(i);

			String cookieName = cookie.getName();
			String cookieValue = cookie.getValue();
			if (cookieName != null && cookieValue != null) {
				// 格式手动拼接 name=XXXXXX;
				cookieManager.setCookie(url, cookieName + "=" + cookieValue
						+ ";");
			}
		}
		CookieSyncManager.getInstance().sync();
	}

	private void initLeftMenu() {

		loadingDialog = new LoadingDialog(this);
		web = (WebView) findViewById(R.id.webdplus);

		WebSettings webSettings = this.web.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// 同步cookies
		synCookies(this, DataTools.getHost(web_url));
		this.web.loadUrl(this.web_url);

		this.web.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean reStatus = false;
				DataLog.debug("WebView == " + url);
				if (url != null && !isProjectHost(url)) {
					reStatus = false;
				} else if (url == null || !url.equals(DplusProjectHomeActivity.this.web_url)) {
					Intent intent = new Intent(
							DplusProjectHomeActivity.this,
							DplusProjectHomeActivity.class);
					intent.putExtra("project_url", url);
					startDataActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					reStatus = true;
				} else {
					HashMap<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Cookie",
							DataNetUtils.strCookies);
					DplusProjectHomeActivity.this.web.loadUrl(
							DplusProjectHomeActivity.this.web_url,
							extraHeaders);
					reStatus = true;
				}
				return reStatus;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				DataLog.debug("WebView == " + view.getTitle());
				// Runs after initLeftMenu has assigned topTextTitle, since page loading finishes
				// asynchronously after this setup.
				DplusProjectHomeActivity.this.topTextTitle.setText(view
						.getTitle());
				super.onPageFinished(view, url);
			}
		});

		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
		topTextTitle.setText(R.string.project_title);
		ImageView topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				finishDataActivity();
			}
		});

		Button btnMore = (Button) findViewById(R.id.topRightMessageClear);
		btnMore.setText(R.string.event_btnMore);
		btnMore.setVisibility(View.VISIBLE);
		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RelativeLayout layoutmore = (RelativeLayout) findViewById(R.id.layoutmore);
				// Toggles the panel that holds the buttons handled by buttonEvent, buttonBook and
				// buttonFunnel.
				if (layoutmore.getVisibility() == View.GONE) {
					layoutmore.setVisibility(View.VISIBLE);
				} else {
					layoutmore.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Compares hosts only, so any path on the project's host counts; a URL for which
	 * DataTools.getHost returns null gives false.
	 */
	private boolean isProjectHost(String url) {
		String host = DataTools.getHost(url);
		return host != null && host.equals(DataTools.getHost(web_url));
	}

	/**
	 * Each of these three handlers closes the more panel before opening its list screen, so the
	 * panel is hidden on return.
	 */
	public void buttonEvent(View v) {
		DataLog.debug("buttonEvent");
		RelativeLayout layoutmore = (RelativeLayout) findViewById(R.id.layoutmore);
		layoutmore.setVisibility(View.GONE);

		Intent intent = new Intent(DplusProjectHomeActivity.this,
				DplusEventListActivity.class);
		startDataActivity(intent);
	}

	public void buttonBook(View v) {
		DataLog.debug("buttonBook");
		RelativeLayout layoutmore = (RelativeLayout) findViewById(R.id.layoutmore);
		layoutmore.setVisibility(View.GONE);

		Intent intent = new Intent(DplusProjectHomeActivity.this,
				DplusBookmarksListActivity.class);
		startDataActivity(intent);
	}

	public void buttonFunnel(View v) {
		DataLog.debug("buttonFunnel");
		RelativeLayout layoutmore = (RelativeLayout) findViewById(R.id.layoutmore);
		layoutmore.setVisibility(View.GONE);

		Intent intent = new Intent(DplusProjectHomeActivity.this,
				DplusFunnelsListActivity.class);
		startDataActivity(intent);
	}
}
