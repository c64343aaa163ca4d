/*
 * Checks startup from the launcher activity: the server calls it makes, where it routes on first
 * and later runs, the update dialog, the retry rows for no network or an unreachable server, and
 * the intro pager. setUp starts the server and keeps the application. route launches the app and
 * polls for the next started intent. methods lists the recorded method calls in order and asserts
 * that none failed the signature check. Tests change network or lock state before launching, and
 * then watch where startup goes.
 */
package com.talrezo.dailydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.talrezo.dailydata.manager.PasswordManager;
import com.talrezo.dailydata.manager.PreferenceManager;
import com.talrezo.dailydata.manager.ProductManager;
import com.talrezo.server.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Startup (WelcomeActivity, the launcher) and the intro (SplashActivity). */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * Replaced after the unreachable-server test restarts the server, so that methods reads the
	 * new instance.
	 */
	private StandInServer server;
	private Application app;

	@Before
	public void setUp() {
		server = TestApp.device();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the activity the home screen finds for the app's MAIN/LAUNCHER entry. */
	private Activity launch() {
		return TestApp.launchApp();
	}

	/** Where a launch of the app goes on to. */
	private Intent route() {
		launch();
		// The one-element array lets the lambda keep the intent it found. The result is null if
		// nothing starts within 15 s.
		final Intent[] next = new Intent[1];
		TestApp.waitFor(() -> (next[0] = TestApp.nextIntent()) != null, 15000);
		return next[0];
	}

	/** The signed calls the server was sent, in order (all with a good signature). */
	private List<String> methods() {
		List<String> out = new ArrayList<String>();
		synchronized (server) {
			try {
				JSONObject recorded = server.data().getJSONObject("recorded");
				JSONArray requests = recorded.getJSONArray("requests");
				for (int i = 0; i < requests.length(); i++) {
					JSONObject params = requests.getJSONObject(i).getJSONObject("params");
					// Requests without a method param are left out.
					if (params.has("method")) {
						out.add(params.getString("method"));
					}
				}
				// Every recorded call must have passed the server's signature check.
				assertEquals(0, recorded.getJSONArray("badSignatures").length());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return out;
	}

	private static int drawable(ImageView view) {
		// Returns the resource id the drawable was created from, so page dots can be compared by
		// resource.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstRunFetchesConfigAndProductsThenShowsTheIntro() throws Exception {
		Activity welcome = launch();
		assertTrue(welcome instanceof WelcomeActivity);
		assertTrue(TestApp.texts(welcome).contains(app.getString(R.string.app_name)));
		Activity splash = TestApp.followWhenStarted(15000);
		assertTrue(splash instanceof SplashActivity);
		assertTrue(welcome.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A first run makes exactly these three calls, in this order.
		assertEquals(List.of("updateInfo", "versionCheck", "getProductList"), methods());
		assertEquals(6, new ProductManager().getProduct(0).size());
		// The saved slogo_path must point to a file that exists on disk.
		assertTrue(new File(PreferenceManager.readSharedPreferences("slogo_path", "")).isFile());
	}

	@Test
	public void laterRunsOpenTheLockScreenOnlyWithTheSwitchOnAndAPin() {
		// The first launch goes to the intro and the second to the main screen. The lock switch
		// alone changes nothing. With the switch on and a PIN saved, startup opens the lock screen
		// with isPasswordValid set.
		assertEquals(SplashActivity.class.getName(), route().getComponent().getClassName());
		assertEquals(NewMainActivity.class.getName(), route().getComponent().getClassName());
		PasswordManager lock = new PasswordManager(app);
		lock.saveOffOnState(true);
		assertEquals(NewMainActivity.class.getName(), route().getComponent().getClassName());
		lock.savePassword("1234");
		Intent next = route();
		assertEquals(PasswordSettingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isPasswordValid", false));
	}

	@Test
	public void newerVersionOnTheServerBringsTheUpdateDialog() throws Exception {
		String describe;
		synchronized (server) {
			// put returns the same "app" object, so describe is read after latestVersion is
			// raised. The dialog's message must equal it.
			describe = server.data().getJSONObject("app").put("latestVersion", "2.2.0").getString("describe");
		}
		Activity welcome = launch();
		assertTrue(TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.set_checkversion), shadowOf(dialog).getTitle().toString());
		assertEquals(describe, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.settle(100);
		Intent browser = TestApp.nextIntent();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(StandInServer.BASE + "/download/dailydata-latest.apk", browser.getDataString());
		// Back from the browser, startup goes on.
		shadowOf(welcome).receiveResult(browser, Activity.RESULT_CANCELED, null);
		assertTrue(TestApp.followWhenStarted(15000) instanceof SplashActivity);

		// Cancel goes on as well.
		launch();
		// Waits for a new dialog rather than the one from the first launch.
		assertTrue(TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 10000));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(TestApp.followWhenStarted(15000) instanceof NewMainActivity);
	}

	@Test
	public void offlineShowsTheReloadRowAndTappingEitherRetryRetries() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// With both entries set to null the app sees no connection. The originals are kept so they
		// can be restored later.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		Activity welcome = launch();
		TestApp.settle(1000);
		assertTrue(TestApp.texts(welcome).contains(app.getString(R.string.check_no_net_message)));
		View reload = welcome.findViewById(R.id.layout_reload);
		assertEquals(View.VISIBLE, reload.getVisibility());
		assertNull(TestApp.nextIntent());
		// No request goes out while offline.
		assertTrue(methods().isEmpty());
		reload.performClick();
		// Tapping reload hides the row while it retries. Still offline, the row shows again within
		// a second.
		assertEquals(View.GONE, reload.getVisibility());
		TestApp.settle(1000);
		assertEquals(View.VISIBLE, reload.getVisibility());

		// The retry text of the progress area above the row retries as well.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		View retry = welcome.findViewById(R.id.btnLoad);
		assertEquals(View.VISIBLE, retry.getVisibility());
		retry.performClick();
		assertEquals(View.GONE, reload.getVisibility());
		assertTrue(TestApp.followWhenStarted(15000) instanceof SplashActivity);
	}

	@Test
	public void unreachableServerStopsAtTheReloadRowUntilARetrySucceeds() throws Exception {
		// With the server stopped, every call fails. The reload row appears, and the welcome
		// screen neither moves on nor finishes until a retry reaches a new server.
		server.stop();
		Activity welcome = launch();
		View reload = welcome.findViewById(R.id.layout_reload);
		assertTrue(TestApp.waitFor(() -> reload.getVisibility() == View.VISIBLE, 10000));
		TestApp.settle(1000);
		assertNull(TestApp.nextIntent());
		assertFalse(welcome.isFinishing());
		server = TestApp.device();
		reload.performClick();
		assertTrue(TestApp.followWhenStarted(15000) instanceof SplashActivity);
	}

	@Test
	public void introShowsStartOnTheLastPageAndGoesToTheMainScreen() throws Exception {
		launch();
		SplashActivity splash = (SplashActivity) TestApp.followWhenStarted(15000);
		ImageView dot1 = (ImageView) splash.findViewById(R.id.imageView1);
		ImageView dot3 = (ImageView) splash.findViewById(R.id.imageView3);
		View start = splash.findViewById(R.id.imageButtonStart);
		assertEquals(View.INVISIBLE, start.getVisibility());
		((ViewPager) splash.findViewById(R.id.viewPager)).setCurrentItem(2);
		TestApp.settle(500);
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals(R.drawable.page, drawable(dot1));
		assertEquals(R.drawable.page_now, drawable(dot3));
		start.performClick();
		assertTrue(TestApp.followWhenStarted(5000) instanceof NewMainActivity);
		assertTrue(splash.isFinishing());
		// getPushConfig is sent after the main screen opens, even with no login.
		assertTrue(TestApp.waitFor(() -> methods().contains("getPushConfig"), 5000)); // sent before any login
	}

	@Test
	public void loadingScreenLeavesTheLooperFreeThenOpensTheIntroAfterFiveSeconds() {
		// Nothing starts at once. idleFor moves the main looper's clock forward 5 s, which runs
		// the delayed start of the intro.
		LoadingActivity loading = TestApp.launch(LoadingActivity.class, null);
		assertNull(TestApp.nextIntent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(SplashActivity.class.getName(), TestApp.nextIntent().getComponent().getClassName());
		assertTrue(loading.isFinishing());
	}

	@Test
	public void introOpensTheLockScreenOnlyWhenAPinExists() {
		PasswordManager lock = new PasswordManager(app);
		// The switch is on but there is no PIN yet, so start goes to the main screen. After
		// savePassword, start opens the lock screen.
		lock.saveOffOnState(true);
		TestApp.launch(SplashActivity.class, null).findViewById(R.id.imageButtonStart).performClick();
		assertEquals(NewMainActivity.class.getName(), TestApp.nextIntent().getComponent().getClassName());
		lock.savePassword("1234");
		TestApp.launch(SplashActivity.class, null).findViewById(R.id.imageButtonStart).performClick();
		Intent next = TestApp.nextIntent();
		assertEquals(PasswordSettingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isPasswordValid", false));
	}
}
