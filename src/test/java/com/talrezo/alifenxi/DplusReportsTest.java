/*
 * Covers p1's bookmarks and funnels over the last seven days on the local server. It checks table
 * rows, header cells, chart points and funnel bar widths. lastSearchKey reads the server's request
 * log to show which row a chart was loaded for.
 */
package com.talrezo.alifenxi;

import static com.talrezo.alifenxi.DplusScreens.chart;
import static com.talrezo.alifenxi.DplusScreens.day;
import static com.talrezo.alifenxi.DplusScreens.rows;
import static com.talrezo.alifenxi.DplusScreens.text;
import static com.talrezo.alifenxi.DplusScreens.waitToSee;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talrezo.dailydata.R;
import com.talrezo.server.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A project's bookmarks (saved reports) and funnels over the last seven days of p1's raw events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the chart is read back through the legacy canvas history
public class DplusReportsTest {

	private StandInServer server;

	/**
	 * Fresh device, p1's home, then the screen behind button, returned once its list has rows.
	 */
	private Activity list(int button) {
		server = DplusScreens.device();
		return DplusScreens.fromProject(button, R.id.setting_list);
	}

	private static String header(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.detaillistView);
		// Position 0 is built through the adapter, so this reads the header row the adapter itself
		// supplies.
		return DplusScreens.row(list.getAdapter().getView(0, null, list));
	}

	private String lastSearchKey() {
		synchronized (server) {
			try {
				JSONArray requests = server.data().getJSONObject("recorded").getJSONArray("requests");
				// The searchkey parameter of the most recent request, or "" when it has none.
				return requests.getJSONObject(requests.length() - 1).getJSONObject("params").optString("searchkey");
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void bookmarksShowTheirTableByShowTypeAndTheSelectedRowsChart() {
		Activity list = list(R.id.buttonBook);
		assertEquals(Arrays.asList("各渠道购买", "销售总额", "各渠道浏览人数", "最大加购金额"), rows(list, R.id.setting_list));

		Activity book = DplusScreens.click(list, R.id.setting_list, 0); // pv_uv: occurrences, people, average
		// 3 occurrences by 2 people gives 1.5.
		waitToSee(() -> rows(book, R.id.detaillistView), Arrays.asList("官网 3 2 1.5"));
		assertEquals("条件 人数 人均", header(book));
		// 7 points with a top value of 1.
		waitToSee(() -> chart(book).startsWith("7 [1, 0, " + day(6)), true);
		book.findViewById(R.id.imgbookcon).performClick();
		book.findViewById(R.id.buttonuv).performClick();
		assertEquals("人均", text(book, R.id.txtchart));
		assertTrue(chart(book), chart(book).startsWith("7 [1, 0, "));
		book.findViewById(R.id.imgtime).performClick();
		waitToSee(() -> chart(book).startsWith("168 [1, 0, " + day(6) + " 00:00"), true);

		Activity users = DplusScreens.click(list, R.id.setting_list, 2); // count_distinct: one column
		waitToSee(() -> rows(users, R.id.detaillistView), Arrays.asList("官网 3", "应用市场 2"));
		// An empty header: none of its cells are visible for this show type.
		assertEquals("", header(users));
		// Opening the bookmark loads the chart for the first row.
		assertEquals("官网", lastSearchKey());
		// Index 2 counts the header at 0, so this taps 应用市场; the chart request then carries its
		// key.
		DplusScreens.click(users, R.id.detaillistView, 2);
		waitToSee(() -> lastSearchKey(), "应用市场");
	}

	@Test
	public void funnelShowsItsStepsRatesAndBarsOverTheRange() throws JSONException {
		Activity funnel = DplusScreens.click(list(R.id.buttonFunnel), R.id.setting_list, 0);
		assertEquals("购买转化", text(funnel, R.id.topTextTitle));
		assertTrue(DplusScreens.waitForRows(funnel, R.id.funnellistView));
		// Each step shows its count and its rate to the next step: 3/5 = 60%, 2/3 = 66.67%. The
		// last step has no next one.
		assertEquals(Arrays.asList("浏览商品:5 60%", "加入购物车:3 66.67%", "购买:2"), rows(funnel, R.id.funnellistView));
		// The header rates are against the first step: 3/5 = 60%, 2/5 = 40%.
		assertEquals(Arrays.asList("步骤 人数(转化率)", "浏览商品 5(100%)", "加入购物车 3(60%)", "购买 2(40%)"), cells(funnel));
		ListView steps = (ListView) funnel.findViewById(R.id.funnellistView);
		int[] bars = new int[3];
		for (int i = 0; i < 3; i++) {
			bars[i] = steps.getAdapter().getView(i, null, steps).findViewById(R.id.view_per).getLayoutParams().width;
		}
		// Bar widths must fall with the step counts and stay above zero.
		assertTrue(Arrays.toString(bars), bars[0] > bars[1] && bars[1] > bars[2] && bars[2] > 0);

		funnel.findViewById(R.id.imgtime).performClick();
		DplusScreens.pickRange(funnel, -1); // 昨天
		// Yesterday 1 viewed and 1 added: 1/1 = 100%; nothing bought: 0/1 = 0%.
		waitToSee(() -> rows(funnel, R.id.funnellistView), Arrays.asList("浏览商品:1 100%", "加入购物车:1 0%", "购买:0"));

		synchronized (server) {
			server.data().getJSONObject("dplus").remove("events"); // the server now answers 500
		}
		funnel.findViewById(R.id.imgtime).performClick();
		DplusScreens.pickRange(funnel, 1); // 最近7天 fails: no steps stay on the list
		// A failed load empties the steps instead of keeping the previous range's steps.
		waitToSee(() -> steps.getCount(), 0);
	}

	/** The funnel's header strip: each cell's title and content. */
	private static List<String> cells(Activity a) {
		// Each child of the strip carries a txtTitle and a txtContent.
		ViewGroup strip = (ViewGroup) a.findViewById(R.id.header_ll);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			out.add(text(strip.getChildAt(i), R.id.txtTitle) + " " + text(strip.getChildAt(i), R.id.txtContent));
		}
		return out;
	}
}
