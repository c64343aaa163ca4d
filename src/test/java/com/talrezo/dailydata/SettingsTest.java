/*
 * Walks the settings list reached from the main screen: where each row leads, the checks on the
 * feedback form, the version on the about screen, and the version check with its throttle and
 * update dialog. start, settings and row are static so other test classes can reuse them to reach
 * the same screens. setUp starts the server before each test. requests counts what the server
 * recorded, under its lock.
 */
package com.talrezo.dailydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings list, reached from the main screen, and the feedback, about and version check rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Assigned in setUp before every test and read by requests.
	 */
	private StandInServer server;

	@Before
	public void setUp() {
		server = TestApp.device();
	}

	/** Starts the app from the launcher icon; on a first run taps through the intro. Returns the first screen after that. */
	static Activity start() {
		TestApp.launchApp();
		// A first run lands on SplashActivity and later runs skip it, so the intro is tapped
		// through only when it appears.
		Activity screen = TestApp.followWhenStarted(15000);
		if (screen instanceof SplashActivity) {
			((ViewPager) screen.findViewById(R.id.viewPager)).setCurrentItem(2);
			TestApp.settle(100);
			screen.findViewById(R.id.imageButtonStart).performClick();
			screen = TestApp.follow();
		}
		return screen;
	}

	/** The main screen's settings button. */
	static SettingActivity settings() {
		Activity main = start();
		assertTrue(String.valueOf(main), main instanceof NewMainActivity);
		main.findViewById(R.id.imgBtnSet).performClick();
		// The cast fails the test if the button opens any other screen.
		return (SettingActivity) TestApp.follow();
	}

	/** Taps a row of the list; returns the screen it opens, or null. */
	static Activity row(SettingActivity settings, int position) {
		ListView list = (ListView) settings.findViewById(R.id.setting_list);
		// Passes the row's view, its position and the position again as id, as a real tap does.
		// follow yields null when the row starts no screen, as the version check row does.
		list.performItemClick(list.getChildAt(position), position, position);
		TestApp.settle(100);
		return TestApp.follow();
	}

	@Test
	public void listShowsSixRowsEachOpeningItsScreen() {
		SettingActivity settings = settings();
		ListView list = (ListView) settings.findViewById(R.id.setting_list);
		String[] titles = { "账号管理", "密码锁", "推送设置", "意见反馈", "检查新版本", "关于" };
		Class<?>[] screens = { AccountManagerActivity.class, PasswordSettingActivity.class, PushSettingActivity.class,
				FeedbackActivity.class, null, AboutActivity.class };
		assertEquals(6, list.getChildCount());
		// Every row's title and icon are checked and then the row is tapped. Index 4, the version
		// check, expects null because it opens no screen.
		for (int i = 0; i < 6; i++) {
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
			assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.item_icon)).getDrawable());
			Activity opened = row(settings, i);
			assertEquals(screens[i], opened == null ? null : opened.getClass());
		}
		// requests is called from inside the lambda, which it can be because it throws no checked
		// exception.
		assertTrue(TestApp.waitFor(() -> requests("manual", "1") == 1, 5000)); // row 4 is the version check
	}

	@Test
	public void feedbackFromAFreshInstallIsCheckedThenSentAndThanked() throws Exception {
		FeedbackActivity feedback = (FeedbackActivity) row(settings(), 3);
		EditText text = (EditText) feedback.findViewById(R.id.edit_feedback);
		feedback.findViewById(R.id.btn_feedback).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		// A 201-element char array of '\0', with every '\0' replaced, gives 201 copies of one
		// character: one over the limit. Further down, 200 copies are accepted.
		text.setText(new String(new char[201]).replace('\0', '好'));
		feedback.findViewById(R.id.btn_feedback).performClick();
		assertEquals("反馈内容不能超过200字", ShadowToast.getTextOfLatestToast());
		// Neither the empty text nor the too-long text reached the server.
		assertEquals(0, requests("method", "feedback"));
		// Whitespace-only text passes the local checks, but sending it ends in the failure toast,
		// and the screen stays open.
		text.setText("   ");
		feedback.findViewById(R.id.btn_feedback).performClick();
		assertTrue(TestApp.waitFor(() -> "请求失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(feedback.isFinishing());

		text.setText(new String(new char[200]).replace('\0', '好'));
		feedback.findViewById(R.id.btn_feedback).performClick();
		assertTrue(TestApp.waitFor(feedback::isFinishing, 10000));
		assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// The server recorded exactly one feedback, the 200-character one; the whitespace attempt
		// was not stored.
		synchronized (server) {
			JSONArray sent = server.data().getJSONObject("recorded").getJSONArray("feedback");
			assertEquals(1, sent.length());
			assertEquals(200, sent.getJSONObject(0).getString("content").length());
		}
	}

	@Test
	public void aboutShowsTheVersion() {
		Activity about = row(settings(), 5);
		assertEquals("当前版本：2.1.5", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
	}

	@Test
	public void versionCheckAnswersByTheServerAndThrottlesTaps() throws Exception {
		SettingActivity settings = settings();
		// Reset so that shownToastCount counts only this check's toasts.
		ShadowToast.reset();
		row(settings, 4);
		// The second tap comes at once and is ignored, so there is one toast and one request with
		// manual=1.
		row(settings, 4); // at once: ignored
		assertTrue(TestApp.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 5000));
		TestApp.settle(300);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(1, requests("manual", "1"));
		// Moving checkDate back 5000 ms acts as if 5 s had passed. The tap gets the please-wait
		// toast and sends no new request.
		settings.checkDate -= 5000; // as if 5 s had passed: asked to wait
		row(settings, 4);
		assertEquals("正在检查更新，请稍候…", ShadowToast.getTextOfLatestToast());
		TestApp.settle(300);
		assertEquals(1, requests("manual", "1"));

		synchronized (server) {
			server.data().getJSONObject("app").put("latestVersion", "2.2.0");
		}
		// Another 11000 ms puts the last check 16 s back, which the test expects is long enough
		// for a fresh request. The server now reports 2.2.0, so the update dialog appears.
		settings.checkDate -= 11000; // 11 s later: checks again, and the server offers 2.2.0
		row(settings, 4);
		assertTrue(TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本：报表加载更快，新增域名关注提醒。", shadowOf(dialog).getMessage().toString());
		// The positive button opens the download address with ACTION_VIEW.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.settle(100);
		Intent view = TestApp.nextIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:18080/download/dailydata-latest.apk", view.getDataString());
	}

	@Test
	public void versionCheckWithoutNetworkSaysSo() throws Exception {
		SettingActivity settings = settings();
		ConnectivityManager connectivity = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With both network entries cleared, the app sees no connection. The check then stops
		// before any request and shows no dialog.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		row(settings, 4);
		assertTrue(TestApp.waitFor(() -> "当前没有网络连接，无法检查更新".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(0, requests("manual", "1"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** How many requests the server got with this parameter value. */
	private int requests(String param, String value) {
		int n = 0;
		synchronized (server) {
			try {
				JSONArray requests = server.data().getJSONObject("recorded").getJSONArray("requests");
				for (int i = 0; i < requests.length(); i++) {
					// Counts every request whose params hold value under param. JSON errors are
					// rethrown unchecked, so callers inside waitFor lambdas need no try.
					if (value.equals(requests.getJSONObject(i).getJSONObject("params").optString(param))) {
						n++;
					}
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return n;
	}
}
