/*
 * Robolectric tests of the domain lookup screens against the local server. Each test starts from
 * TestApp.device() and drives the screens with clicks. It then checks the next started intent, the
 * visible texts, or what the server recorded. Helpers reach the tool through the main grid as a
 * user does, fill the search form, find list rows by title, and read the server's recorded follows
 * and requests. The tall h800dp screen lets the ListViews lay out their rows as children, and the
 * getChildCount checks rely on that.
 */
package com.talrezo.dailydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.manager.DomainManager;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The domain lookup tool: search, results, whois details, following, the followed list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class WhoisTest {

	/**
	 * Set fresh in setUp; failedRequestsShowTheErrorToast stops it.
	 */
	private StandInServer server;

	@Before
	public void setUp() {
		server = TestApp.device();
	}

	@Test
	public void searchFromMainGridOpensResultsAndRefusesBadNames() throws Exception {
		WhoisHomeActivity home = openTool();
		// "TalRezo" with ".cn" must arrive lower-cased and joined as "talrezo.cn" in the fromMain
		// extra.
		search(home, "TalRezo", ".cn");
		Intent next = TestApp.nextIntent();
		assertEquals(DomainsListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("talrezo.cn", next.getStringExtra("fromMain"));

		// A hyphen, a name that already has a suffix, and an empty name must each give the error
		// toast and start nothing. The toast is reset each time, so the latest toast comes from
		// this search.
		for (String bad : new String[] {"tal-rezo", "talrezo.com", ""}) {
			ShadowToast.reset();
			search(home, bad, ".com");
			assertNull(bad, TestApp.nextIntent());
			assertEquals(home.getString(R.string.whois_Alert_error), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void resultsLoadOtherSuffixesAndOpenRegisteredOnes() throws Exception {
		// Started directly with the fromMain extra that a search passes.
		DomainsListActivity list = TestApp.launch(DomainsListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DomainsListActivity.class).putExtra("fromMain", "talrezo.com"));
		ListView rows = list.findViewById(R.id.setting_list);
		// Two rows: the registered talrezo.com row and the load-more row.
		assertTrue(TestApp.waitFor(() -> rows.getChildCount() == 2, 5000));
		List<String> shown = TestApp.texts(list);
		assertTrue(shown.toString(), shown.contains("talrezo.com") && shown.contains("Example Registrar, Inc."));
		assertTrue(shown.contains(list.getString(R.string.label_load_more)));

		View more = rows.getAdapter().getView(1, rows.getChildAt(1), rows); // redrawn by a refresh
		assertEquals(View.VISIBLE, more.findViewById(R.id.liner1).getVisibility());
		rows.performItemClick(rows.getChildAt(1), 1, 0); // beside the load-more button: nothing opens
		assertNull(TestApp.nextIntent());
		rows.getChildAt(1).findViewById(R.id.loadMoreButton).performClick();
		Thread.sleep(1500); // the rows change only when the main looper runs
		// Still two right after the sleep, because nothing has run the main looper. The new rows
		// appear only once waitFor settles it.
		assertEquals(2, rows.getAdapter().getCount());
		assertTrue(TestApp.waitFor(() -> rows.getChildCount() == 5, 5000));
		shown = TestApp.texts(list);
		// Five rows but six texts: the registrar name is a second text inside a row.
		assertTrue(shown.toString(), shown.containsAll(List.of("talrezo.com", "talrezo.cn", "示例注册服务商", "talrezo.com.cn",
				"talrezo.gov", "talrezo.wang")));
		// The load-more row is gone once the other suffixes have loaded.
		assertFalse(shown.contains(list.getString(R.string.label_load_more)));
		// The newest domainList request must ask for type "other".
		assertEquals("other", lastRequest("domainList").getString("type"));

		click(rows, "talrezo.com.cn"); // free: nothing opens
		assertNull(TestApp.nextIntent());
		// A registered domain opens the detail screen, with the domain in fromUrl.
		click(rows, "talrezo.cn");
		Intent next = TestApp.nextIntent();
		assertEquals(WhoisDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("talrezo.cn", next.getStringExtra("fromUrl"));

		// The manager is a singleton whose list outlives the screen, so emptying it is checked
		// directly.
		DomainManager.getInstance().cleanDomain();
		assertTrue(DomainManager.getInstance().list.isEmpty());
	}

	@Test
	public void detailsShowWhoisRowsWithIcons() throws Exception {
		WhoisDetailActivity detail = openDetail("talrezo.com");
		ListView rows = detail.findViewById(R.id.detail_list);
		// Seven rows in a fixed order, each checked for title, content and icon.
		assertEquals(7, rows.getChildCount());
		String[][] expected = {{"所有者", "Talrezo Ltd."}, {"联系邮箱", "hostmaster@talrezo.com"},
				{"注册商", "Example Registrar, Inc."}, {"注册日期", "2009-03-12"}, {"过期日期", "2030-03-12"},
				{"域名状态", "clientTransferProhibited"}, {"DNS服务器", "ns1.talrezo.com\nns2.talrezo.com"}};
		int[] icons = {R.drawable.whois__detail_ower, R.drawable.whois__detail_email, R.drawable.whois__detail_registrar,
				R.drawable.whois__detail_create, R.drawable.whois__detail_expires, R.drawable.whois__detail_statues,
				R.drawable.whois__detail_dns};
		for (int i = 0; i < 7; i++) {
			View row = rows.getChildAt(i);
			assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.item_title)).getText().toString());
			assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.item_content)).getText().toString());
			// Robolectric's shadow drawable records which resource it was made from, which shows
			// the icon chosen for each row.
			assertEquals(icons[i], shadowOf(row.findViewById(R.id.imgLogo).getBackground()).getCreatedFromResId());
		}
		assertEquals("talrezo.com", ((TextView) detail.findViewById(R.id.topTextTitle)).getText().toString());
	}

	@Test
	public void followAndUnfollowFromDetails() throws Exception {
		WhoisDetailActivity detail = openDetail("sunflower.com");
		Button fav = detail.findViewById(R.id.btn_Fav);
		// sunflower.com starts unfollowed, so the button offers to follow.
		assertEquals(detail.getString(R.string.whois_title_Guanzhu), fav.getText().toString());

		fav.performClick();
		// The toast and the new button label come at once, before the server answers.
		assertEquals(detail.getString(R.string.whois_title_Guanzhu_success), ShadowToast.getTextOfLatestToast());
		assertEquals(detail.getString(R.string.whois_title_quxiaoGuanzhu), fav.getText().toString());
		assertEquals(7, DomainManager.getInstance().getFavDomainCount("sunflower.com"));
		// The server gets the follow in the background, hence the wait. The record carries the
		// created and expires dates from the whois data.
		assertTrue(TestApp.waitFor(() -> follows().length() == 1, 5000));
		JSONObject follow = follows().getJSONObject(0);
		assertEquals("sunflower.com", follow.getString("domain"));
		assertEquals("2015-01-20", follow.getString("created"));
		assertEquals("2026-01-20", follow.getString("expires"));

		fav.performClick();
		assertEquals(detail.getString(R.string.whois_title_quxiaoGuanzhu_success), ShadowToast.getTextOfLatestToast());
		assertEquals(detail.getString(R.string.whois_title_Guanzhu), fav.getText().toString());
		assertEquals(0, DomainManager.getInstance().getFavDomainCount("sunflower.com"));
		assertTrue(TestApp.waitFor(() -> follows().length() == 0, 5000));
		// Unfollowing sends domainFollow with action "cancel".
		assertEquals("cancel", lastRequest("domainFollow").getString("action"));
	}

	@Test
	public void followedTabListsOpensAndUnfollows() throws Exception {
		WhoisDetailActivity detail = openDetail("talrezo.com");
		((Button) detail.findViewById(R.id.btn_Fav)).performClick();
		assertTrue(TestApp.waitFor(() -> follows().length() == 1, 5000));

		WhoisHomeActivity home = openTool();
		// The followed tab fills its list on the looper, hence the settle.
		home.findViewById(R.id.btnMyFav).performClick();
		TestApp.settle(100);
		ListView rows = home.findViewById(R.id.domains_list);
		assertEquals(1, rows.getChildCount());
		assertTrue(TestApp.texts(home).contains("talrezo.com"));

		click(rows, "talrezo.com");
		Intent next = TestApp.nextIntent();
		assertEquals(WhoisDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("talrezo.com", next.getStringExtra("fromUrl"));

		// The unfollow button inside the row removes the row locally, and the server's record goes
		// later.
		rows.getChildAt(0).findViewById(R.id.btn_unFav).performClick();
		TestApp.settle(100);
		assertEquals(0, rows.getChildCount());
		assertEquals(home.getString(R.string.whois_title_quxiaoGuanzhu_success), ShadowToast.getTextOfLatestToast());
		assertTrue(TestApp.waitFor(() -> follows().length() == 0, 5000));
	}

	@Test
	public void failedRequestsShowTheErrorToast() {
		// With the server down, every request from these screens fails.
		server.stop();
		String error = RuntimeEnvironment.getApplication().getString(R.string.login_warning_error_message);
		DomainsListActivity list = TestApp.launch(DomainsListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DomainsListActivity.class).putExtra("fromMain", "talrezo.com"));
		assertTrue(TestApp.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
		// A failed load leaves the results list empty.
		assertEquals(0, ((ListView) list.findViewById(R.id.setting_list)).getCount());

		ShadowToast.reset();
		TestApp.launch(WhoisDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WhoisDetailActivity.class).putExtra("fromUrl", "talrezo.com"));
		assertTrue(TestApp.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The latest dialog the screen showed must be closed once the failure is handled.
		assertTrue(TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 2000));
	}

	// ---------------------------------------------------------------- helpers

	/** Starts the main grid with the server's products, as after start-up, and taps the lookup tool. */
	private WhoisHomeActivity openTool() throws Exception {
		// Loads the server's products first so the main grid has tiles. The call returns whether
		// that worked.
		assertTrue(new NetManager().getProductList());
		Activity main = TestApp.launch(NewMainActivity.class, null);
		// Looks through every AdapterView in the window for the tile whose product id is
		// "cnzztools". The click only records an intent, and follow starts it.
		for (AdapterView<?> grid : grids(main.getWindow().getDecorView(), new ArrayList<AdapterView<?>>())) {
			for (int i = 0; i < grid.getCount(); i++) {
				if ("cnzztools".equals(((Product) grid.getItemAtPosition(i)).getProductId())) {
					grid.performItemClick(grid.getChildAt(i), i, 0);
					return (WhoisHomeActivity) TestApp.follow();
				}
			}
		}
		throw new AssertionError("no cnzztools tile");
	}

	private static List<AdapterView<?>> grids(View view, List<AdapterView<?>> out) {
		// An AdapterView is taken whole; its own children are not searched.
		if (view instanceof AdapterView) {
			out.add((AdapterView<?>) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				grids(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	private static void search(WhoisHomeActivity home, String name, String suffix) {
		((EditText) home.findViewById(R.id.edit_whois)).setText(name);
		Spinner spinner = home.findViewById(R.id.spinner_whois);
		// No match leaves the spinner's selection as it was. The loop does not stop at a match, so
		// the last match wins.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (suffix.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
		home.findViewById(R.id.btn_search).performClick();
	}

	private WhoisDetailActivity openDetail(String domain) {
		WhoisDetailActivity detail = TestApp.launch(WhoisDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WhoisDetailActivity.class).putExtra("fromUrl", domain));
		ListView rows = detail.findViewById(R.id.detail_list);
		// Waits until at least one whois row is laid out.
		assertTrue(TestApp.waitFor(() -> rows.getChildCount() > 0, 5000));
		return detail;
	}

	private static void click(ListView rows, String title) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = rows.getChildAt(i).findViewById(R.id.item_title);
			// Only a title that is visible with all its parents shown is matched. Throws when no
			// row has it.
			if (t.getVisibility() == View.VISIBLE && t.isShown() && title.equals(t.getText().toString())) {
				rows.performItemClick(rows.getChildAt(i), i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private JSONArray follows() {
		synchronized (server) {
			// Follows are kept per device id; a device with none yet gives an empty array.
			JSONObject all = server.data().optJSONObject("recorded").optJSONObject("follows");
			return all.has(TestApp.IMEI) ? all.optJSONArray(TestApp.IMEI) : new JSONArray();
		}
	}

	private JSONObject lastRequest(String method) throws Exception {
		// Reads while holding the server object's lock, as follows() does.
		synchronized (server) {
			JSONArray requests = server.data().getJSONObject("recorded").getJSONArray("requests");
			// Scans newest first and returns the params of the latest request for that method.
			for (int i = requests.length() - 1; i >= 0; i--) {
				JSONObject params = requests.getJSONObject(i).getJSONObject("params");
				if (method.equals(params.optString("method"))) {
					return params;
				}
			}
		}
		throw new AssertionError("no " + method + " request");
	}
}
