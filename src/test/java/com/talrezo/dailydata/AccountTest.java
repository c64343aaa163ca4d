/*
 * Checks that accounts saved by logging in can be listed and deleted from account management, both
 * on the screen and on the server. The test logs in to two products, which creates two server
 * bindings. It then goes from the main screen through settings to the account list and turns on
 * edit mode. It deletes the rows one at a time. rows() reads the list as it is drawn, and
 * boundUsers() reads the bindings the server has recorded, so each step can be checked on both
 * sides.
 */
package com.talrezo.dailydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saved accounts (settings, account management): list, edit mode, delete. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Settles 100 ms so the list is laid out, then builds one "site user" string per drawn row,
	 * adding " x" when that row's delete button is showing. It reads drawn children, not adapter
	 * items, and returns an empty list whenever the list is hidden, since isShown() is checked on
	 * every pass.
	 */
	static List<String> rows(Activity accounts) {
		TestApp.settle(100);
		ListView list = (ListView) accounts.findViewById(R.id.account_manager_list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.item_site_title)).getText() + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.item_user_title)).getText()
					+ (list.getChildAt(i).findViewById(R.id.item_user_delete).isShown() ? " x" : ""));
		}
		return out;
	}

	/**
	 * Collects each recorded binding's usernick in order and formats them with List.toString, e.g.
	 * "[webmaster, 3001]".
	 */
	static String boundUsers(StandInServer server) throws Exception {
		JSONArray bindings = server.data().getJSONObject("recorded").getJSONArray("bindings");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < bindings.length(); i++) {
			out.add(bindings.getJSONObject(i).getString("usernick"));
		}
		return out.toString();
	}

	@Test
	public void deleteSavedAccount() throws Exception {
		StandInServer server = TestApp.device();
		NewMainActivity home = LoginTest.main();
		LoginTest.login(home, "2", R.id.editTextUsername, "webmaster", R.id.editTextPassword, "master123");
		LoginTest.login(home, "cnzzckmm", R.id.editTextSiteId, "3001", R.id.editTextViewPassword, "view3001");
		// The site-id product is bound under its site id, so its usernick is "3001" rather than a
		// user name.
		assertEquals("[webmaster, 3001]", boundUsers(server));

		home.findViewById(R.id.set_lay).performClick();
		Activity settings = TestApp.follow();
		((ListView) settings.findViewById(R.id.setting_list)).performItemClick(null, 0, 0);
		Activity accounts = TestApp.follow();
		assertTrue(accounts instanceof AccountManagerActivity);
		assertEquals("[网站统计 晨光博客, 密码查看 晴天小站]", rows(accounts).toString());

		TextView edit = (TextView) accounts.findViewById(R.id.topRightButtonAccount);
		// Entering edit mode changes the button caption and shows a delete mark on every row.
		edit.performClick();
		assertEquals("取消", edit.getText().toString());
		assertEquals("[网站统计 晨光博客 x, 密码查看 晴天小站 x]", rows(accounts).toString());

		ListView list = (ListView) accounts.findViewById(R.id.account_manager_list);
		// The server unbinding follows the click without blocking, so the check polls for up to 5
		// s. The lambda wraps the checked exception because the predicate cannot throw it.
		list.getChildAt(0).findViewById(R.id.item_user_delete).performClick();
		assertEquals("[密码查看 晴天小站 x]", rows(accounts).toString());
		assertTrue(TestApp.waitFor(() -> {
			try {
				return boundUsers(server).equals("[3001]");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 5000));
		// The deleted account no longer logs in by itself.
		LoginTest.tap(home, "2");
		// With its binding gone, product 2 opens the login screen instead of logging in by itself.
		assertTrue(TestApp.followWhenStarted(5000) instanceof LoginActivity);

		// After the first delete, child 0 is the remaining row. Removing it empties the list,
		// which shows the empty view and hides the edit button.
		list.getChildAt(0).findViewById(R.id.item_user_delete).performClick();
		TestApp.settle(100);
		assertTrue(accounts.findViewById(R.id.empty_content).isShown());
		assertFalse(edit.isShown());
	}
}
