/*
 * Drives the app's push handling under Robolectric against the StandInServer from
 * TestApp.device(), then checks what that server recorded. The helpers build the state a phone
 * would have. save logs in to a product and stores the current user. deliver runs the app's push
 * service with an intent, as the system would. inFront sets the task the phone reports in front,
 * and push builds a message body for one product. Every test assigns server before recorded, calls
 * or bindings read it. Binding and config sync finish later, so those assertions poll with
 * TestApp.waitFor.
 */
package com.talrezo.dailydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.manager.AgooManager;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.ProductManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.manager.UserManager;
import com.talrezo.dailydata.utils.DataMD5;
import com.talrezo.server.StandInServer;
import com.taobao.agoo.TaobaoRegister;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push: registration and binding, push messages, push settings. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Each test assigns this from TestApp.device(). The reading helpers below throw until it is
	 * set.
	 */
	private StandInServer server;

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private JSONObject recorded() throws Exception {
		// Reads under the server's lock, as the other tests do. Parsing the toString text builds a
		// separate object, which the caller can go on reading after the lock is released.
		synchronized (server) {
			return new JSONObject(server.data().getJSONObject("recorded").toString());
		}
	}

	/** How many times the app called this server method. */
	private int calls(String method) throws Exception {
		int n = 0;
		JSONArray requests = recorded().getJSONArray("requests");
		for (int i = 0; i < requests.length(); i++) {
			// optString gives an empty string when a request has no method param, so such requests
			// never match a real method name. For example, two unBindDevice requests among five
			// give 2.
			n += method.equals(requests.getJSONObject(i).getJSONObject("params").optString("method")) ? 1 : 0;
		}
		return n;
	}

	private String bindings() {
		try {
			// The bindings are returned as JSON text so tests can search them with contains. On a
			// read error the exception text comes back instead: it serves as the assertion message
			// and matches none of the expected fragments.
			return recorded().getJSONArray("bindings").toString();
		} catch (Exception e) {
			return e.toString();
		}
	}

	/** Logs in to a product and saves the account, as the login screen does (the current user). */
	private static User save(String productId, String username, String password, String company) throws Exception {
		// Fetching the product list first fills ProductManager so the loop can find the product by
		// id. If no id matches, current_product keeps whatever value it had before.
		new NetManager().getProductList();
		for (Product p : new ProductManager().getProduct()) {
			if (p.getProductId().equals(productId)) {
				StatusManager.current_product = p;
			}
		}
		User user = new User();
		user.setUsername(username);
		// The user is stored with the DataMD5 digest of the password, not the password itself.
		user.setMd5password(DataMD5.getMD5(password));
		user.setExtra(company);
		// addUser must return 0; any other result fails the test before the user is returned.
		assertEquals(0, new UserManager().addUser(StatusManager.current_product, user));
		return user;
	}

	/** Delivers a push SDK call (registration or message) to the app's service, as Android would. */
	private static void deliver(Intent intent) {
		// create and then startCommand run the service's onCreate and onStartCommand with start id
		// 1. settle(100) then lets posted work run before the caller checks notifications or
		// bindings.
		Robolectric.buildService(TaobaoIntentService.class, intent).create().startCommand(0, 1);
		TestApp.settle(100);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** What the phone reports as the front task's top screen. */
	private static void inFront(Class<?> screen) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), screen);
		// setTasks replaces the whole running task list with this one task, so screen is the only
		// top activity the app can find.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
	}

	private static Intent push(String productId) {
		// The body is JSON with title, text and exts.id. The id names the product, and it comes
		// back as the productId extra of the notification's tap intent.
		return new Intent(app(), TaobaoIntentService.class).putExtra("body",
				"{\"title\":\"流量告警\",\"text\":\"站点访问量异常\",\"exts\":{\"id\":\"" + productId + "\"}}");
	}

	/** Registering reaches the app's service; its broadcast makes the receiver bind the current user. */
	@Test
	public void registrationBindsTheCurrentUser() throws Exception {
		server = TestApp.device();
		save("2", "webmaster", "master123", "");
		// Registering starts the app's service. The next line takes that started intent and
		// delivers it, which is how the registration id reaches the app.
		AgooManager.registerAgoo(app());
		deliver(shadowOf(app()).getNextStartedService());
		String pushId = TaobaoRegister.getRegistrationId(app());
		// The wait passes only when three things hold: the server has a webmaster binding in group
		// "2", that binding carries the push SDK's registration id, and the stored default user
		// holds the same id as its device id.
		assertTrue(bindings(), TestApp.waitFor(() -> bindings().contains("\"usernick\":\"webmaster\",\"group\":\"2\"")
				&& bindings().contains(pushId) && pushId.equals(new UserManager().getDefaultUsers().get(0).getDeviceId()), 5000));
	}

	/** At start the app unbinds deleted accounts once and binds saved accounts not yet bound. */
	@Test
	public void startupBindsSavedUsersNotYetBound() throws Exception {
		server = TestApp.device();
		AgooManager.registerAgoo(app());
		User zhang = save("1", "zhang", "zhang123", "acme");
		// zhang is bound on the server and then deleted locally, so only the server still knows
		// it. webmaster is saved but never bound.
		AgooManager.bindUser(zhang);
		new UserManager().deleteUser(zhang);
		save("2", "webmaster", "master123", "");

		TestApp.launch(WelcomeActivity.class, null);
		String pushId = TaobaoRegister.getRegistrationId(app());
		assertTrue(bindings(), TestApp.waitFor(() -> bindings().contains("webmaster") && !bindings().contains("zhang")
				&& pushId.equals(new UserManager().getDefaultUsers().get(0).getDeviceId()), 10000));
		// Exactly one unbind call is expected: the deleted account is unbound once at start, not
		// again while the test waits.
		assertEquals(1, calls("unBindDevice"));
	}

	@Test
	public void pushShowsANotificationThatOpensMessages() throws Exception {
		server = TestApp.device();
		deliver(push("2"));
		List<Notification> shown = shadowOf(notifications()).getAllNotifications();
		// One push gives exactly one notification, whose title and text come from the body.
		assertEquals(1, shown.size());
		assertEquals("流量告警", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("站点访问量异常", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

		// getSavedIntent returns the intent inside the notification's PendingIntent, so the test
		// can replay the tap.
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals("2", tap.getStringExtra("productId"));
		assertTrue(TestApp.open(tap) instanceof NewMainActivity);
		// The tap lands on NewMainActivity, which goes on to MessageActivity; follow returns that
		// next screen.
		Activity messages = TestApp.follow();
		assertTrue(messages instanceof MessageActivity);
		MessageTest.titles(messages, 3);
		// Once MessageTest.titles has read the three messages, no notification may remain.
		assertEquals("read notices clear the notification", 0, shadowOf(notifications()).size());
	}

	@Test
	public void noNotificationWhileMessagesIsInFront() throws Exception {
		server = TestApp.device();
		// With MessageActivity reported on top, the push shows nothing. The same push with
		// NewMainActivity on top shows one notification.
		inFront(MessageActivity.class);
		deliver(push("2"));
		assertEquals(0, shadowOf(notifications()).size());
		inFront(NewMainActivity.class);
		deliver(push("2"));
		assertEquals(1, shadowOf(notifications()).size());
	}

	@Test
	public void pushSettingsListTheCategoriesAndSyncASwitchedOffOne() throws Exception {
		server = TestApp.device();
		Activity settings = TestApp.launch(SettingActivity.class, null);
		// Position 2 is the push settings row. Its intent is replayed into a controller the test
		// holds, so the test can pause that screen later.
		shadowOf((ListView) settings.findViewById(R.id.setting_list)).performItemClick(2);
		ActivityController<PushSettingActivity> screen = Robolectric.buildActivity(PushSettingActivity.class, TestApp.nextIntent()).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.pushList);
		// The three category rows arrive after loading, so the test polls up to 5 s for them.
		assertTrue(TestApp.waitFor(() -> list.getChildCount() == 3, 5000));
		assertTrue(TestApp.texts(screen.get()).containsAll(List.of("每日报告", "每天早上推送昨日数据", "流量告警", "活动消息")));

		View row = list.getChildAt(0);
		row.findViewById(R.id.tglOffOn).performClick();
		// Passing the same row as convertView makes the adapter rebind it from its data. This
		// checks that the switched-off state survives a redraw.
		list.getAdapter().getView(0, row, list); // redrawn, the row keeps its new state
		assertEquals(Boolean.FALSE, row.findViewById(R.id.tglOffOn).getTag());
		// Pausing the screen is what sends the settings. The wait ends once pushConfig holds an
		// entry keyed by this device's push id.
		screen.pause();
		String pushId = TaobaoRegister.getRegistrationId(app());
		assertTrue(TestApp.waitFor(() -> { try { return recorded().getJSONObject("pushConfig").has(pushId); } catch (Exception e) { return false; } }, 5000));
		// The server keeps one 0 or 1 flag per category id, and after the switch the whole map
		// must be exactly this.
		assertEquals("{\"1\":0,\"2\":1,\"3\":0}", recorded().getJSONObject("pushConfig").getJSONObject(pushId).toString());
	}
}
