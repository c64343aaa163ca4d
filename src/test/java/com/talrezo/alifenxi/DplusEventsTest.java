/*
 * Drives the event screens of project p1 against the local server. It covers the totals list, one
 * event's day and hour detail with its chart, and the range wheel with its custom calendar. Each
 * test starts from DplusScreens.device(). Rows read as name, occurrences, people, average, e.g. 6
 * occurrences by 5 people gives 1.2. The tests change the server's data or hold its lock to
 * simulate failed or slow answers.
 */
package com.talrezo.alifenxi;

import static com.talrezo.alifenxi.DplusScreens.chart;
import static com.talrezo.alifenxi.DplusScreens.day;
import static com.talrezo.alifenxi.DplusScreens.next;
import static com.talrezo.alifenxi.DplusScreens.pickRange;
import static com.talrezo.alifenxi.DplusScreens.rows;
import static com.talrezo.alifenxi.DplusScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.talrezo.dailydata.R;
import com.talrezo.dailydata.TestApp;
import com.talrezo.server.StandInServer;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A project's event totals, one event's series, and the ranges picked for them (p1's raw events). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the chart is read back through the legacy canvas history
public class DplusEventsTest {

	/**
	 * Set by events(), so tests can edit the server data or hold its lock.
	 */
	private StandInServer server;

	/**
	 * Fresh device, sign-in, p1's home, then the event list, returned once its first rows have
	 * loaded.
	 */
	private Activity events() {
		server = DplusScreens.device();
		return DplusScreens.fromProject(R.id.buttonEvent, R.id.detaillistView);
	}

	/**
	 * Waits up to 10 s for exactly these rows, in this order.
	 */
	private static void waitForRows(Activity a, List<String> want) {
		DplusScreens.waitToSee(() -> rows(a, R.id.detaillistView), want);
	}

	@Test
	public void eventTotalsFollowTheRangeAndARowOpensItsDetail() {
		Activity list = events();
		// Ordered by occurrences, the last seven days by default.
		waitForRows(list, Arrays.asList("浏览商品 6 5 1.2", "加入购物车 4 4 1", "购买 3 2 1.5", "注册 2 2 1"));

		// One step up from the default 最近7天.
		pickRange(list, -1); // 昨天
		waitForRows(list, Arrays.asList("浏览商品 2 1 2", "加入购物车 1 1 1", "注册 0 0 0", "购买 0 0 0"));

		// Index 0 opens the first event's detail, as the title check shows.
		Activity detail = DplusScreens.click(list, R.id.detaillistView, 0);
		assertEquals("浏览商品", text(detail, R.id.topTextTitle));
	}

	@Test
	public void aFailedLoadShowsTheWarningAndTheNextRangeStillLoads() throws Exception {
		Activity list = events();
		JSONObject data = server.data().getJSONObject("dplus");
		Object raw;
		// The lock is held so the server sees the data change as one step between requests.
		synchronized (server) {
			raw = data.remove("events"); // the server now answers 500
		}
		pickRange(list, -1);
		DplusScreens.waitToSee(DplusScreens::toast, list.getString(R.string.warning_error_message));
		synchronized (server) {
			// The same object is put back, so later requests see the original events.
			data.put("events", raw);
		}
		// From 昨天 one step down is 最近7天, which must load again after the failure.
		pickRange(list, 1); // 最近7天
		waitForRows(list, Arrays.asList("浏览商品 6 5 1.2", "加入购物车 4 4 1", "购买 3 2 1.5", "注册 2 2 1"));
	}

	@Test
	public void listsStayWholeWhileANewRangeLoads() {
		Activity list = events();
		yesterdayWhileTheListScrolls(list);
		waitForRows(list, Arrays.asList("浏览商品 2 1 2", "加入购物车 1 1 1", "注册 0 0 0", "购买 0 0 0"));

		Activity detail = DplusScreens.click(list, R.id.detaillistView, 0);
		// The first load must finish first, so the next range is a change and not the initial
		// fill.
		assertTrue(DplusScreens.waitForRows(detail, R.id.detaillistView));
		yesterdayWhileTheListScrolls(detail);
		waitForRows(detail, Arrays.asList(day(1) + " 2 1 2"));
	}

	/** Picks 昨天 while the server holds its answer, and the list goes on scrolling meanwhile, as after a fling. */
	private void yesterdayWhileTheListScrolls(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.detaillistView);
		synchronized (server) {
			pickRange(a, -1);
			list.scrollListBy(list.getHeight() / 2);
			TestApp.settle(100);
		}
	}

	@Test
	public void aFailedDetailLoadEmptiesItsTableAndChart() throws Exception {
		Activity detail = DplusScreens.click(events(), R.id.detaillistView, 0);
		assertTrue(DplusScreens.waitForRows(detail, R.id.detaillistView));
		synchronized (server) {
			server.data().getJSONObject("dplus").remove("events"); // the server now answers 500
		}
		pickRange(detail, -1);
		DplusScreens.waitToSee(DplusScreens::toast, detail.getString(R.string.warning_error_message));
		// Count 1 means the rows from the previous range were dropped and only the header is left.
		assertEquals(1, ((ListView) detail.findViewById(R.id.detaillistView)).getCount()); // the header alone
		// No points and no texts drawn.
		assertEquals("0 []", chart(detail));
	}

	@Test
	public void eventDetailByDayAndHourWithItsChart() {
		Activity detail = DplusScreens.click(events(), R.id.detaillistView, 0);
		// Days run newest first, and days without events show zeros.
		waitForRows(detail, Arrays.asList(day(0) + " 1 1 1", day(1) + " 2 1 2", day(2) + " 1 1 1", day(3) + " 1 1 1",
				day(4) + " 0 0 0", day(5) + " 1 1 1", day(6) + " 0 0 0"));
		// 7 points, then the top value 2 (the largest count, day 1), 0, and the oldest day as the
		// first x label.
		assertTrue(chart(detail), chart(detail).startsWith("7 [2, 0, " + day(6)));

		detail.findViewById(R.id.imgcon).performClick();
		detail.findViewById(R.id.buttonps).performClick();
		// The chart now plots people, so its top value falls to 1.
		assertEquals("人数", text(detail, R.id.txtchart));
		assertTrue(chart(detail), chart(detail).startsWith("7 [1, 0, "));

		detail.findViewById(R.id.imgtime).performClick();
		// 168 points means 7 days × 24 hours.
		DplusScreens.waitToSee(() -> chart(detail).substring(0, 4), "168 ");
		List<String> hours = rows(detail, R.id.detaillistView);
		// Hour rows run day by day from today, 24 per day, so index 24 + 9 is yesterday at 09:00.
		assertEquals(day(0) + " 08:00 1 1 1", hours.get(8));
		assertEquals(day(1) + " 09:00 2 1 2", hours.get(24 + 9));
		// The chart runs oldest first, starting at the oldest day's 00:00.
		assertTrue(chart(detail), chart(detail).startsWith("168 [1, 0, " + day(6) + " 00:00"));
	}

	@Test
	public void aCustomRangePickedTwiceReloadsTheTotals() {
		Activity list = events();
		pickRange(list, 2); // 自定义
		Activity calendar = next();
		// The calendar shows the range the screens start with: six days ago to today.
		assertEquals(LocalDate.now().minusDays(6).getDayOfMonth() + "日", text(calendar, R.id.txtstartd).replaceFirst("^0", ""));
		assertEquals(LocalDate.now().getDayOfMonth() + "日", text(calendar, R.id.txtend_day).replaceFirst("^0", ""));
		// Left, then right, returns to the current month; the centre reads as YearMonth.toString.
		calendar.findViewById(R.id.calendarLeft).performClick();
		assertEquals(YearMonth.now().minusMonths(1).toString(), text(calendar, R.id.calendarCenter));
		calendar.findViewById(R.id.calendarRight).performClick();
		DplusScreens.tapDay(calendar, LocalDate.now().minusDays(3)); // the start only: up to today
		calendar.findViewById(R.id.topRightMessageClear).performClick();
		assertTrue(calendar.isFinishing());
		DplusScreens.returnTo(list);
		// From three days ago to today: 5 occurrences by 4 people gives 1.25.
		waitForRows(list, Arrays.asList("浏览商品 5 4 1.25", "加入购物车 3 3 1", "注册 2 2 1", "购买 1 1 1"));

		// The wheel now rests on 自定义, so 0 steps picks it again.
		pickRange(list, 0); // 自定义 again
		calendar = next();
		DplusScreens.tapDay(calendar, LocalDate.now().minusDays(5));
		// Two taps: the first sets the start, the second the end.
		DplusScreens.tapDay(calendar, LocalDate.now().minusDays(4));
		calendar.findViewById(R.id.topRightMessageClear).performClick();
		DplusScreens.returnTo(list);
		waitForRows(list, Arrays.asList("购买 2 1 2", "浏览商品 1 1 1", "加入购物车 1 1 1", "注册 0 0 0"));
	}

	@Test
	public void eventDetailOpensTheCalendarAgainAfterACustomRange() {
		Activity detail = DplusScreens.click(events(), R.id.detaillistView, 0);
		pickRange(detail, 2);
		Activity calendar = next();
		DplusScreens.tapDay(calendar, LocalDate.now().minusDays(1));
		calendar.findViewById(R.id.topRightMessageClear).performClick();
		DplusScreens.returnTo(detail);
		waitForRows(detail, Arrays.asList(day(0) + " 1 1 1", day(1) + " 2 1 2"));

		pickRange(detail, 0);
		// Picking 自定义 again must open the calendar rather than reuse the old range silently.
		assertEquals(DplusCalendarActivity.class, next().getClass());
	}
}
