/*
 * Checks a logged-in product's site list and the report screen a site opens, with its WebView tabs
 * and session handling. Logins go through the LoginTest helpers. rows turns the list into strings,
 * so one assertion covers order, alarm icons and greying. browse fetches a URL directly with the
 * cookies the app's WebViews hold, so the test can see what a page would show and follow the
 * session, timeout and reload flow. Each test starts the server in setUp.
 */
package com.talrezo.dailydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.dailydata.manager.CategoryManager;
import com.talrezo.server.StandInServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The site list, the report screen with its WebView pages and session, and switching site. */
@RunWith(RobolectricTestRunner.class)
public class SiteReportTest {

	@Before
	public void setUp() {
		// The server is started but not kept: these tests read screens and pages, not the server's
		// records.
		TestApp.device();
	}

	static Activity webmasterSites() throws Exception {
		// Logs in to product "2" as webmaster and returns the site list screen.
		return LoginTest.login(LoginTest.main(), "2", R.id.editTextUsername, "webmaster", R.id.editTextPassword, "master123");
	}

	/** The site rows as shown: title, then "alarm" when the alarm icon shows, "grey" when greyed. */
	static List<String> rows(Activity list) {
		// settle lets the list draw its rows before they are read.
		TestApp.settle(100);
		ListView view = (ListView) list.findViewById(R.id.sub_site_list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < view.getChildCount(); i++) {
			TextView title = (TextView) view.getChildAt(i).findViewById(R.id.item_title);
			// A row becomes its title, plus " alarm" when the alarm icon is shown, plus " grey"
			// when the title colour is exactly Color.GRAY. A closed site without an alarm, for
			// example, gives "title grey".
			out.add(title.getText() + (view.getChildAt(i).findViewById(R.id.imageViewAlarm).isShown() ? " alarm" : "")
					+ (title.getCurrentTextColor() == Color.GRAY ? " grey" : ""));
		}
		return out;
	}

	static void search(Activity list, String text) {
		// Opens the search box, fills it, and then sends IME_ACTION_SEARCH, as the keyboard's
		// search key would.
		list.findViewById(R.id.topRightImageSearch).performClick();
		EditText box = (EditText) list.findViewById(R.id.topSearchEditText);
		box.setText(text);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void siteListSortsAndSearches() throws Exception {
		Activity list = webmasterSites();
		// The default order and the order after each sort button are compared as whole row
		// strings.
		assertEquals("[图片站, 晨光博客 alarm, 测试站点(已关闭) grey, 旧版论坛(已冻结) grey]", rows(list).toString());
		assertTrue(TestApp.texts(list).contains("浏览量:3300       访客:410       IP:388       "));
		list.findViewById(R.id.site_op_uv).performClick();
		assertEquals("[晨光博客 alarm, 图片站, 测试站点(已关闭) grey, 旧版论坛(已冻结) grey]", rows(list).toString());
		list.findViewById(R.id.site_op_time).performClick();
		assertEquals("[图片站, 测试站点(已关闭) grey, 旧版论坛(已冻结) grey, 晨光博客 alarm]", rows(list).toString());
		list.findViewById(R.id.site_op_ip).performClick();
		assertEquals("晨光博客 alarm", rows(list).get(0));

		search(list, "博客");
		assertEquals("[晨光博客 alarm]", rows(list).toString());
		search(list, "论坛x");
		// A search with no match shows the empty-result text in place of rows.
		assertTrue(TestApp.texts(list).contains("没有找到匹配的网站"));
	}

	@Test
	public void oldAccountSeesUpgradeMessage() throws Exception {
		NewMainActivity home = LoginTest.main();
		Activity list = LoginTest.login(home, "2", R.id.editTextUsername, "veteran", R.id.editTextPassword, "veteran1");
		assertTrue(TestApp.texts(list).contains("您的账号需要升级，请登录网页版完成升级后再使用"));
		// For this account the upgrade message replaces the site list.
		assertTrue(!list.findViewById(R.id.sub_site_list).isShown());
		// Only that account: the next one sees its sites.
		list = LoginTest.login(home, "1", R.id.editTextUsername, "zhang", R.id.editTextPassword, "zhang123", R.id.editTextCompany, "acme");
		assertEquals("[Acme 官网 alarm, Acme 商城]", rows(list).toString());
	}

	/** What the WebView would get for url: the page, with the cookies the app's WebViews hold. */
	static String browse(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so a 302 comes back as "-> " plus the Location. This shows
		// where the server sends a request that has no session.
		c.setInstanceFollowRedirects(false);
		// Sends the cookies the WebViews hold for this url and stores any Set-Cookie from the
		// reply. Later browse calls and the app's WebViews therefore share one session.
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		// getHeaderField opens the connection. The cookie is saved before the status check, so a
		// cookie set on a redirect is kept too.
		String set = c.getHeaderField("Set-Cookie");
		if (set != null) {
			CookieManager.getInstance().setCookie(url, set);
		}
		if (c.getResponseCode() == 302) {
			return "-> " + c.getHeaderField("Location");
		}
		// Any status other than 302 has its body read as UTF-8. An HTTP error status makes
		// getInputStream throw.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static WebView page(Activity report, int i) {
		// Reads the report's webViews list directly; index i is the tab position.
		return ((SubSiteInfoActivity) report).webViews.get(i);
	}

	@Test
	public void siteOpensReportTabs() throws Exception {
		Activity list = webmasterSites();
		ListView sites = (ListView) list.findViewById(R.id.sub_site_list);
		// Position 2 is the closed site, and tapping it starts no screen.
		sites.performItemClick(null, 2, 0); // a closed site does not open
		TestApp.settle(300);
		assertEquals(null, TestApp.nextIntent());
		sites.performItemClick(null, 1, 0);
		Activity report = TestApp.followWhenStarted(8000);
		assertTrue(report instanceof SubSiteInfoActivity);
		assertEquals("晨光博客", LoginTest.text(report, R.id.topTextTitle));
		assertTrue(!LoginTest.shown(report, R.id.btnSwitchSite));
		assertTrue(TestApp.texts(report).containsAll(java.util.Arrays.asList("概况", "来源", "受访页面")));
		// The three report tabs are stored as three categories.
		assertEquals(3, new CategoryManager().getCategorySize());
		String overview = StandInServer.BASE + "/report?siteid=1001&page=overview";
		assertEquals(overview, shadowOf(page(report, 0)).getLastLoadedUrl());

		// The pages are the server's, read with the session cookie the setToken page set.
		assertTrue(browse(overview).startsWith("-> " + StandInServer.BASE + "/timeout?back="));
		browse(LoginTest.sessionUrl());
		String html = browse(overview);
		assertTrue(html, html.contains("晨光博客 - 概况") && html.contains("PV 1520"));

		((LinearLayout) report.findViewById(R.id.topCatetoryView)).getChildAt(2).performClick();
		assertEquals(StandInServer.BASE + "/report?siteid=1001&page=pages", shadowOf(page(report, 2)).getLastLoadedUrl());
		shadowOf(report).clickMenuItem(0);
		assertEquals(1, shadowOf(page(report, 2)).getReloadInvocations());

		// An expired session: the page went to timeoutUrl, so the app sets the session again and reloads.
		CookieManager.getInstance().removeAllCookies(null);
		String timeout = browse(overview).substring(3);
		String session = LoginTest.sessionUrl();
		// The session view is blanked, so the next assertion can show that the app loaded the
		// session URL again.
		LoginTest.sessionView().loadUrl("about:blank");
		WebView first = page(report, 0);
		// The client takes over the timeout URL: it reloads the session page and then loads the
		// timeout URL in the tab. With the session set, the timeout page redirects back to the
		// overview.
		assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, timeout));
		assertEquals(session, LoginTest.sessionUrl());
		TestApp.waitFor(() -> timeout.equals(shadowOf(first).getLastLoadedUrl()), 2000);
		assertEquals(timeout, shadowOf(first).getLastLoadedUrl());
		browse(LoginTest.sessionUrl());
		assertEquals("-> " + overview, browse(timeout));

		// A caller can name the tab to open.
		Intent intent = new Intent(report, SubSiteInfoActivity.class).putExtra("catePos", 1);
		Activity second = TestApp.launch(SubSiteInfoActivity.class, intent);
		assertEquals(StandInServer.BASE + "/report?siteid=1001&page=sources", shadowOf(page(second, 1)).getLastLoadedUrl());
		assertEquals(null, shadowOf(page(second, 0)).getLastLoadedUrl());
	}

	@Test
	public void switchSiteGoesBackToLogin() throws Exception {
		NewMainActivity home = LoginTest.main();
		// This product logs in with a site id and a view password instead of a username.
		LoginTest.login(home, "cnzzckmm", R.id.editTextSiteId, "3001", R.id.editTextViewPassword, "view3001");
		// Opened again, the product logs in by itself straight onto the site's report.
		LoginTest.tap(home, "cnzzckmm");
		Activity report = TestApp.followWhenStarted(8000);
		assertEquals("晴天小站", LoginTest.text(report, R.id.topTextTitle));
		assertEquals(StandInServer.BASE + "/report?siteid=3001&page=overview", shadowOf(page(report, 0)).getLastLoadedUrl());
		// The switch button shows for this login; the webmaster report above hides it.
		assertTrue(LoginTest.shown(report, R.id.btnSwitchSite));
		report.findViewById(R.id.btnSwitchSite).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要切换到其他网站吗？", shadowOf(dialog).getMessage().toString());
		// Confirming opens LoginActivity and finishes the report.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestApp.followWhenStarted(2000) instanceof LoginActivity);
		assertTrue(report.isFinishing());
		// The site's account is no longer used for auto-login.
		LoginTest.tap(home, "cnzzckmm");
		assertTrue(TestApp.followWhenStarted(5000) instanceof LoginActivity);
	}
}
