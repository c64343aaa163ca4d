/*
 * Acts out, with Robolectric, what a person does on the analytics screens. device() resets the
 * server, the device and StatusManager's statics. open/next start the screens the app asks for and
 * keep their controllers in SCREENS for returnTo. rows, row, chart, text and toast read back what
 * is shown. waitToSee and waitForRows poll for up to 10 s, because the app fills its lists on
 * another thread.
 */
package com.talrezo.alifenxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.dailydata.LoginTest;
import com.talrezo.dailydata.R;
import com.talrezo.dailydata.TestApp;
import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.view.CalendarView;
import com.talrezo.dailydata.view.PickerView;
import com.talrezo.server.StandInServer;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** What a person does on the analytics screens: sign in, open a project, pick ranges, read rows. */
final class DplusScreens {

	/**
	 * Maps each opened activity to its controller so returnTo can drive its lifecycle; device()
	 * empties it for every test.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> SCREENS = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** The server, a fresh device, and the module's statics as a new process has them. */
	static StandInServer device() {
		StandInServer server = TestApp.device();
		SCREENS.clear();
		// These statics outlive a test in the same JVM, so they are reset here by hand.
		StatusManager.current_user = new User();
		StatusManager.needUpdateDplus = false;
		StatusManager.curent_projectid = "";
		return server;
	}

	/** Starts a screen as Android would, keeping hold of it so a person can come back to it. */
	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) {
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			SCREENS.put(c.get(), c);
			TestApp.settle(100);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screen the app starts next (within 10 s). */
	static Activity next() {
		Intent[] in = new Intent[1];
		// The array lets the lambda hand out the intent it took; the assertion fails after 10 s
		// without one.
		assertTrue(TestApp.waitFor(() -> (in[0] = TestApp.nextIntent()) != null, 10000));
		return open(in[0]);
	}

	/** Back on screen after the one above it closed. */
	static void returnTo(Activity a) {
		// The callbacks an activity receives when the screen covering it finishes.
		SCREENS.get(a).pause().stop().restart().start().resume();
		TestApp.settle(100);
	}

	/** The login screen as the main grid opens it when no token is stored. */
	/** The module's login, reached from its tile on the main grid with no token stored. */
	static Activity loginScreen() throws Exception {
		// Taps the main grid's tile named "cnzzdplus"; with no token stored, the login screen
		// comes next.
		LoginTest.tap(LoginTest.main(), "cnzzdplus");
		return next();
	}

	static void logIn(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.editTextUsername)).setText(user);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		login.findViewById(R.id.buttonlogin).performClick();
	}

	/** Signs in as analyst (on the login screen the grid opens) and opens p1 from the project list; its home page. */
	static Activity project() {
		// A cleared token and the "show" extra make the login screen stay up instead of passing
		// straight through.
		StatusManager.current_user.setToken("");
		logIn(open(new Intent(RuntimeEnvironment.getApplication(), DplusLoginActivity.class).putExtra("show", "1")), "analyst", "analyst123");
		Activity list = next();
		assertTrue(waitForRows(list, R.id.setting_list));
		// Row 0 is p1, the first project.
		return click(list, R.id.setting_list, 0);
	}

	/** p1's home page, then the button of its "more" panel; that screen, with its rows. */
	static Activity fromProject(int buttonId, int listId) {
		Activity home = project();
		home.findViewById(R.id.topRightMessageClear).performClick();
		home.findViewById(buttonId).performClick();
		Activity screen = next();
		assertTrue(waitForRows(screen, listId));
		return screen;
	}

	/** Taps row i (counting headers, as the list does); the screen it starts, if any. */
	static Activity click(Activity a, int listId, int i) {
		ListView list = (ListView) a.findViewById(listId);
		// The view is built from the adapter, so i counts header rows as the ListView does.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		TestApp.settle(100);
		// null when the tap started no screen.
		Intent in = TestApp.nextIntent();
		return in == null ? null : open(in);
	}

	/** Waits until what a person sees equals want (the app fills its lists on another thread). */
	static void waitToSee(Supplier<Object> seen, Object want) {
		TestApp.waitFor(() -> {
			try {
				return want.equals(seen.get());
			} catch (RuntimeException changing) {
				return false;
			}
		}, 10000);
		// Checked again after the wait, so a timeout fails with the value last seen.
		assertEquals(want, seen.get());
	}

	static boolean waitForRows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		// True once the adapter holds more items than the list's headers, i.e. at least one data
		// row.
		return TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount(), 10000);
	}

	/**
	 * The order here is the order of the figures in each row string.
	 */
	private static final int[] CELLS = {R.id.txtTitle, R.id.txtCishu, R.id.txtRenshu, R.id.txtRenjun, R.id.txtper};

	/** Each row's shown figures (title, then the number columns), header rows left out. */
	static List<String> rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		List<String> out = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			out.add(row(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	static String row(View row) {
		if (row instanceof TextView) {
			return ((TextView) row).getText().toString();
		}
		StringBuilder b = new StringBuilder();
		for (int id : CELLS) {
			View cell = row.findViewById(id);
			// Missing or hidden cells are skipped, so a one-column row reads e.g. "官网 3".
			if (cell != null && cell.getVisibility() == View.VISIBLE) {
				b.append(b.length() == 0 ? "" : " ").append(((TextView) cell).getText());
			}
		}
		return b.toString();
	}

	/** Opens the range panel, taps the wheel's row steps away from the selected one, confirms. */
	static void pickRange(Activity a, int steps) {
		a.findViewById(R.id.buttonStart).performClick();
		TestApp.settle(100);
		PickerView pv = (PickerView) a.findViewById(R.id.time_pv);
		// Each wheel row is taken as one fifth of the wheel's height: with height 500 and steps −1
		// the tap lands at y = 250 − 100 = 150.
		tap(pv, pv.getWidth() / 2f, pv.getHeight() / 2f + steps * pv.getHeight() / 5f);
		a.findViewById(R.id.buttonSure).performClick();
		TestApp.settle(100);
	}

	/** On the calendar screen: goes to the month of day and taps it. */
	static void tapDay(Activity calendarScreen, LocalDate day) {
		CalendarView cal = (CalendarView) calendarScreen.findViewById(R.id.calendar);
		// Zero-padded year and month, in the same form as the calendar's centre text.
		String month = String.format("%04d-%02d", day.getYear(), day.getMonthValue());
		while (!text(calendarScreen, R.id.calendarCenter).equals(month)) {
			// Zero-padded strings compare like the months they name, so the string order picks the
			// direction.
			calendarScreen.findViewById(month.compareTo(cal.getYearAndmonth()) < 0 ? R.id.calendarLeft : R.id.calendarRight)
					.performClick();
		}
		// getValue() is 1 for Monday to 7 for Sunday, and % 7 puts Sunday first. If the 1st is a
		// Wednesday (3), day 10 is cell 3 + 9 = 12, i.e. column 5 of week 1.
		int cell = day.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + day.getDayOfMonth() - 1;
		// The grid is taken as 7 equal columns and rows, with weeks starting at the second row, so
		// a cell's centre is at (column + 0.5, week + 1.5) sevenths.
		tap(cal, (cell % 7 + 0.5f) * cal.getWidth() / 7f, (cell / 7 + 1.5f) * cal.getHeight() / 7f);
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same point 50 ms apart, so the view sees a tap, not a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestApp.settle(50);
	}

	/** The chart as drawn: its points, then its texts (top value, 0, the x labels). */
	static String chart(Activity a) {
		View chart = a.findViewById(R.id.splineChart03View);
		// createBitmap rejects a zero width or height, which an unlaid-out chart would have.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, chart.getWidth()), Math.max(1, chart.getHeight()), Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		ShadowCanvas c = shadowOf(canvas);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			texts.add(c.getDrawnTextEvent(i).text);
		}
		// The circle count is the number of points; the texts print as a bracketed,
		// comma-separated list.
		return c.getCirclePaintHistoryCount() + " " + texts;
	}

	static String toast() {
		// The text of the most recent toast, or null if none was shown.
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(Activity a, int id) {
		// Searching from the decor view covers the whole window.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String day(int daysAgo) {
		// ISO form with year, month and day, as the app's day rows show them.
		return LocalDate.now().minusDays(daysAgo).toString();
	}
}
