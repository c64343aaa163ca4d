/*
 * Covers the analytics module's sign-in and project list, logout, an expired token and a project's
 * home page, against the local server. The stored token is read through PreferenceManager. The
 * server records which user each token was issued to, so the test can match the two.
 */
package com.talrezo.alifenxi;

import static com.talrezo.alifenxi.DplusScreens.logIn;
import static com.talrezo.alifenxi.DplusScreens.next;
import static com.talrezo.alifenxi.DplusScreens.rows;
import static com.talrezo.alifenxi.DplusScreens.toast;
import static com.talrezo.alifenxi.DplusScreens.waitToSee;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.talrezo.dailydata.R;
import com.talrezo.dailydata.TestApp;
import com.talrezo.dailydata.manager.PreferenceManager;
import com.talrezo.server.StandInServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing in to the analytics module, its project list, logout, token expiry and a project's home page. */
@RunWith(RobolectricTestRunner.class)
public class DplusLoginTest {

	/**
	 * The stored token, or "" once none is stored.
	 */
	private static String token() {
		return PreferenceManager.readSharedPreferences(StatusManager.preference_token, "");
	}

	@Test
	public void logInListsTheAccountsProjectsAndRemembersIt() throws Exception {
		StandInServer server = DplusScreens.device();
		Activity login = DplusScreens.loginScreen();
		logIn(login, "analyst", "");
		// Read without waiting: the empty-password check runs on the device before any request.
		assertEquals(login.getString(R.string.login_null_error_message), toast());
		logIn(login, "analyst", "wrong");
		waitToSee(DplusScreens::toast, "用户名或密码错误");
		// A rejected login starts no screen.
		assertNull(TestApp.nextIntent());

		logIn(login, "analyst", "analyst123");
		Activity list = next();
		waitToSee(() -> rows(list, R.id.setting_list), Arrays.asList("示例商城", "示例资讯"));
		synchronized (server) {
			// The server maps each issued token to its user name; the lock keeps that read
			// consistent with the server's writes.
			assertEquals("analyst", server.data().getJSONObject("recorded").getJSONObject("dplusTokens").getString(token()));
		}
		// The saved password is not kept as typed, and the login screen fills it in again.
		assertNotEquals("analyst123", PreferenceManager.readSharedPreferences(DplusLoginActivity.preference_password, ""));
		Activity again = DplusScreens.open(new Intent(RuntimeEnvironment.getApplication(), DplusLoginActivity.class));
		// The new login screen restores the typed password from the stored form, so that form can
		// be turned back into the text.
		assertEquals("analyst123", ((EditText) again.findViewById(R.id.editTextPassword)).getText().toString());
	}

	@Test
	public void demoProjectsThenLogoutAndAnExpiredTokenGoBackToLogin() throws Exception {
		DplusScreens.device();
		DplusScreens.loginScreen().findViewById(R.id.buttonDemo).performClick();
		Activity list = next();
		waitToSee(() -> rows(list, R.id.setting_list), Arrays.asList("示例商城"));
		// On the project list this button logs out.
		list.findViewById(R.id.topRightMessageClear).performClick();
		assertEquals(DplusLoginActivity.class, next().getClass());
		assertEquals("", StatusManager.current_user.getToken());

		// With a token stored the grid opens the list straight away; the server no longer knows this one.
		StatusManager.current_user.setToken("expired");
		PreferenceManager.writeSharedPreferences(StatusManager.preference_token, "expired");
		DplusScreens.open(new Intent(RuntimeEnvironment.getApplication(), DplusProductListActivity.class));
		Intent[] back = new Intent[1];
		// Up to 10 s for the rejection from the server to send the app back.
		assertTrue(TestApp.waitFor(() -> (back[0] = TestApp.nextIntent()) != null, 10000));
		assertEquals(DplusLoginActivity.class.getName(), back[0].getComponent().getClassName());
		// The same extra project() passes to open the login screen itself.
		assertEquals("1", back[0].getStringExtra("show"));
		// The expired token is also removed from storage.
		assertEquals("", token());
	}

	@Test
	public void projectHomeLoadsItsPageWithTheListsSessionAndOpensTheReports() throws Exception {
		DplusScreens.device();
		Activity home = DplusScreens.project();
		String url = shadowOf((WebView) home.findViewById(R.id.webdplus)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:18080/dplus/home/p1", url);

		// What the WebView sends with the cookies the project list set: the project's page.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The cookies come from the project list's load, sent as the WebView would send them.
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			// A 200 with the project's own title shows that the list's session reached the page.
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>示例商城</title>"));
		}

		int[] buttons = {R.id.buttonEvent, R.id.buttonBook, R.id.buttonFunnel};
		Class<?>[] screens = {DplusEventListActivity.class, DplusBookmarksListActivity.class, DplusFunnelsListActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			// The "more" panel is opened again before each button, as fromProject does.
			home.findViewById(R.id.topRightMessageClear).performClick();
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), TestApp.nextIntent().getComponent().getClassName());
		}
	}
}
