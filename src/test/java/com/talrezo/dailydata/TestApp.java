/*
 * Test support that plays the phone and Android's screen switching under Robolectric. device()
 * must run first in every test: it readies the server, grants permissions, sets the IMEI and
 * resets static app state. settle and waitFor run the main looper in real time so the app's
 * threads and posted work can finish. launch, open, follow, followWhenStarted and launchApp turn
 * an intent the app only recorded into a running activity. texts walks the view tree so tests can
 * check what is shown.
 */
package com.talrezo.dailydata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.entity.Site;
import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.server.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What a phone gives the app (permissions, an IMEI, the server on this machine) and Android's part of
 * moving between screens, for the tests and the start example.
 */
public final class TestApp {

	/**
	 * Set as the telephony device id in device(); tests expect it as the analytics distinct_id and
	 * as the key of the server's recorded follows.
	 */
	public static final String IMEI = "860000000000001";

	/** The stand-in server with its data reloaded, and a fresh device and app state. */
	public static StandInServer device() {
		StandInServer server = StandInServer.start();
		// Called after start so requests and follows recorded by an earlier test are gone before
		// this one runs.
		server.reset();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET,
				android.Manifest.permission.ACCESS_NETWORK_STATE,
				android.Manifest.permission.ACCESS_WIFI_STATE,
				android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.GET_TASKS,
				android.Manifest.permission.CAMERA);
		// The app reads this device id as the phone's IMEI.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// Statics outlive one test in Robolectric's sandbox; a new process would start with these.
		Director.getInstance().init(app);
		StatusManager.destory();
		StatusManager.current_product = new Product();
		StatusManager.current_user = new User();
		StatusManager.current_site = new Site();
		return server;
	}

	/** Runs the main looper, and lets the app's background threads work, for ms of time. */
	public static void settle(long ms) {
		// The do-while makes at least one pass, even for ms of 0. Each pass moves the looper's
		// clock 50 ms but sleeps only 10 ms, so looper time runs ahead of real time. Passes go on
		// until ms of real time have gone.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Settles until cond holds, at most timeoutMs; returns whether it held. */
	public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is tested before the deadline, so a condition that already holds returns
		// true at once. The deadline is checked only between settles, so the wait can run up to
		// one settle(50) past timeoutMs.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			settle(50);
		}
		return true;
	}

	/**
	 * A null intent becomes an explicit one for cls. setup() takes the activity through create,
	 * start and resume, and the settle lets start-up work posted to the looper or to threads run
	 * before the caller looks.
	 */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		}
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle(100);
		return activity;
	}

	/** Starts the activity the home screen finds for the app's MAIN/LAUNCHER entry, as a tap on its icon does. */
	public static Activity launchApp() {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage keeps the match to this app's own launcher entry.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		// The resolved class name makes the intent explicit, which open needs to load the class.
		return open(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextIntent() {
		// Robolectric removes the intent it returns, so each call yields the next one and a second
		// call will not see it again.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts, as Android would, the activity the app asked for; null when it asked for none. */
	public static Activity follow() {
		return open(nextIntent());
	}

	/** Waits for the app to start a screen, then starts it. */
	public static Activity followWhenStarted(long timeoutMs) {
		// A one-slot array holds the intent the lambda consumed; nextIntent cannot be called again
		// to get it back. On timeout the slot stays null and open returns null.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextIntent()) != null, timeoutMs);
		return open(next[0]);
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		// Implicit intents are not resolved here; only one that names its class starts anything.
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			// The same intent is passed on, so its extras reach the new activity.
			return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts a person sees on the screen, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A view that is INVISIBLE or GONE hides its whole subtree, so its children are never
		// visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews, so their texts count too. Empty text adds nothing.
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Depth-first, parent before children, which gives the layout order.
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set, because the exception cleared it.
			Thread.currentThread().interrupt();
		}
	}
}
