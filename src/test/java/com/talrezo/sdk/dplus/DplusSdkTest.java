/*
 * Robolectric tests of the Dplus analytics SDK as the real screens drive it. newProcess resets the
 * SDK's static state by reflection and puts in a fresh EventSender, so each test behaves like a
 * new process. recorded() first waits for the sender's thread to drain. It then joins the cache
 * file and the stored event_info text into one JSON array. batches() reads what the server's
 * collector received under TOKEN.
 */
package com.talrezo.sdk.dplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import com.talrezo.dailydata.AboutActivity;
import com.talrezo.dailydata.R;
import com.talrezo.dailydata.SettingActivity;
import com.talrezo.dailydata.TestApp;
import com.talrezo.dailydata.WelcomeActivity;
import com.talrezo.server.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's own usage analytics as the screens drive it: sessions, events, and the timed batch upload
 * to the collector on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DplusSdkTest {

	/**
	 * Key under which the server files the collected batches that batches() reads.
	 */
	private static final String TOKEN = "YOUR_DPLUS_TOKEN";

	private Application app;
	/**
	 * File in the app's private storage; recorded() reads it before the stored events, and the
	 * upload tests watch it appear and vanish.
	 */
	private File cache;

	/** A new process: Robolectric's sandbox keeps the SDK's statics from the last test. */
	@Before
	public void newProcess() throws Exception {
		TestApp.device();
		app = RuntimeEnvironment.getApplication();
		cache = app.getFileStreamPath("alifenxi_predata");
		((EventSender) field("eventSender").get(null)).handler.getLooper().quit();
		((Map<?, ?>) field("timeEvents").get(null)).clear();
		SuperProperties.clear();
		// Puts the token and the count of open screens back to how a new process has them.
		SdkSettings.token = null;
		SdkSettings.activityCount = 0;
		DplusConfig.context = app;
		// recorded() posts to this new sender's handler.
		field("eventSender").set(null, EventSender.create(app));
	}

	@Test
	public void sessionStartsOnFirstScreenAndAfterTimeoutEndsOnKill() throws Exception {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		welcome.pause();
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		about.pause();
		// As if that session had lasted a minute and the phone then lay away from the app past the timeout.
		long now = System.currentTimeMillis();
		// The first session began 150 s ago and was left 90 s ago. It therefore lasted 60 s
		// (150000 − 90000 ms), and the resume comes 90 s after quitting, past the timeout.
		Storage.putString(app, "init_time", "" + (now - 150000));
		Storage.putString(app, "quit_time", "" + (now - 90000));
		about.resume();
		// Switching screens right after a session start stays in that session.
		about.pause();
		Robolectric.buildActivity(SettingActivity.class).setup();
		// Ends the current session, which is the second one.
		Dplus.onKillProcess();

		JSONArray events = recorded();
		List<JSONObject> starts = named(events, "$_session_start");
		assertEquals(2, starts.size());
		// The first session has no earlier session whose length it could report.
		assertFalse(starts.get(0).has("$_session_time"));
		// The second start reports the earlier session's length: "60" seconds.
		assertEquals("60", starts.get(1).getString("$_session_time"));
		String second = starts.get(1).getString("$_sessionid");
		assertNotEquals(starts.get(0).getString("$_sessionid"), second);
		assertEquals(second, named(events, "$_session_end").get(0).getString("$_sessionid"));
	}

	@Test
	public void trackAddsDeviceCallerAndSuperPropertiesAndTimedDuration() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// What a login to a "3" product registers.
		Dplus.registerSuperProperty("模板类型", "随手记");
		SettingActivity setting = TestApp.launch(SettingActivity.class, null);
		ListView list = (ListView) setting.findViewById(R.id.setting_list);
		// Row 5 opens the guide; About then stays up at least 300 ms, so its timed event's
		// duration is at least 300.
		list.performItemClick(list.getChildAt(5), 5, 5);
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class, TestApp.nextIntent()).setup();
		TestApp.settle(300);
		about.pause().stop();
		// Row 0 records 应用设置 with 设置选项 set to 排序方式.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// What the main screen's message button sends.
		Dplus.track("消息", null, "标签1,标签2");

		JSONArray events = recorded();
		JSONObject set = named(events, "应用设置").get(0);
		assertEquals("排序方式", set.getString("设置选项"));
		assertEquals("随手记", set.getString("模板类型"));
		// Without identify, distinct_id is the device's IMEI.
		assertEquals(TestApp.IMEI, set.getString("distinct_id"));
		assertEquals("official", set.getString("channel"));
		assertEquals(SdkSettings.sessionId, set.getString("$_sessionid"));
		assertTrue(set.has("ip") && set.has("wifi") && set.has("time"));
		assertTrue(named(events, "查看操作指南").get(0).getLong("duration") >= 300);
		// The comma-separated tags string becomes a JSON array.
		assertEquals("[\"标签1\",\"标签2\"]", named(events, "消息").get(0).getJSONArray("tags").toString());
	}

	@Test
	public void clearForgetsTheIdentifiedUser() throws Exception {
		Dplus.identify("analyst");
		Dplus.clear();
		Dplus.track("消息", null);
		// After clear, distinct_id goes back to the IMEI instead of "analyst".
		assertEquals(TestApp.IMEI, named(recorded(), "消息").get(0).getString("distinct_id"));
	}

	@Test
	public void trackOnADeviceWithoutWifiStillRecordsTheEvent() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		Dplus.track("消息", null);
		assertEquals("false", named(recorded(), "消息").get(0).getString("wifi"));
	}

	@Test
	public void startingTheAppUploadsTheCachedEventsInOneBatch() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// The start screen's event and the session start: below cacheEventCount, still in the store.
		assertEquals(2, recorded().length());
		// The cache file appears only later, when the timer moves the events there; the upload
		// that follows deletes it again.
		assertFalse(cache.exists());
		assertTrue(TestApp.waitFor(() -> cache.exists(), 10000));
		assertTrue(TestApp.waitFor(() -> batches().length() > 0, 20000));

		JSONObject batch = batches().getJSONObject(0);
		assertEquals("2.1.5", batch.getJSONObject("device").getString("app_version"));
		assertTrue(batch.getJSONObject("device").getLong("initial_view_time") > 0);
		JSONArray events = batch.getJSONArray("event");
		// Each event is an object keyed by its name; the first in the batch is 新建文档.
		assertEquals("新建文档", events.getJSONObject(0).keys().next());
		assertEquals("official", named(events, "$_session_start").get(0).getString("channel"));
		assertEquals(1, named(events, "首次启动APP").size());
		assertTrue(TestApp.waitFor(() -> !cache.exists(), 5000));
	}

	@Test
	public void failedUploadKeepsTheCacheForTheNextTick() throws Exception {
		// Makes sure no server is running, so the upload fails.
		StandInServer.start().stop();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Robolectric.buildActivity(AboutActivity.class).setup().pause().stop();
		assertTrue(TestApp.waitFor(() -> cache.exists(), 5000));
		// The first tick, with no collector to take the batch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(TestApp.waitFor(() -> ShadowLog.getLogsForTag("Dplus").stream()
				.anyMatch(log -> log.msg.startsWith("upload error")), 5000));
		// The failed upload keeps the cache.
		assertTrue(cache.exists());
		StandInServer.start();
		assertTrue(TestApp.waitFor(() -> batches().length() > 0, 20000));
		// The next tick, with the collector back, sends all three cached events.
		assertEquals(3, batches().getJSONObject(0).getJSONArray("event").length());
	}

	/** Every event recorded so far, in the cache file and then the store, once the SDK's thread is idle. */
	private JSONArray recorded() throws Exception {
		CountDownLatch idle = new CountDownLatch(1);
		((EventSender) field("eventSender").get(null)).handler.post(idle::countDown);
		assertTrue(idle.await(5, TimeUnit.SECONDS));
		String all = (cache.exists() ? new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8) : "")
				+ Storage.getString(app, "event_info", "");
		// The stored text is comma-terminated JSON objects. Stripping the final comma and adding
		// brackets turns {"a":{}},{"b":{}}, into [{"a":{}},{"b":{}}].
		return new JSONArray("[" + all.replaceAll(",$", "") + "]");
	}

	private static List<JSONObject> named(JSONArray events, String name) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < events.length(); i++) {
			// Events lacking that name are skipped; each match adds the properties under the name.
			if (events.getJSONObject(i).has(name)) {
				out.add(events.getJSONObject(i).getJSONObject(name));
			}
		}
		return out;
	}

	private static JSONArray batches() {
		// start() gives the server to read, also after a test stopped and restarted it.
		StandInServer server = StandInServer.start();
		synchronized (server) {
			JSONArray batches = server.data().optJSONObject("recorded").optJSONObject("collected").optJSONArray(TOKEN);
			// Empty array while nothing has been collected under the token.
			return batches == null ? new JSONArray() : batches;
		}
	}

	private static Field field(String name) throws Exception {
		// Reflection reaches Dplus's private statics for the reset and for the sender's handler.
		Field f = Dplus.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
