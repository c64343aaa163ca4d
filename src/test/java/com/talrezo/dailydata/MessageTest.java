/*
 * Tests the notices screen: fetching from the server, storing, incremental reload and clearing.
 * titles() waits until the list shows exactly the expected number of rows and reads them top to
 * bottom. The second test adds a newer notice to the server data, reopens the screen, and reads
 * the last recorded request. It checks that the reload asked only for notices newer than the
 * newest stored one.
 */
package com.talrezo.dailydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messages: notices from the server, their links, Clear. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/** Waits for the Messages screen to list n notices and returns their titles, top to bottom. */
	static List<String> titles(Activity messages, int n) {
		ListView list = (ListView) messages.findViewById(R.id.message_list);
		// Fails if the list is not shown with exactly n rows within 5 s.
		assertTrue("notices listed", TestApp.waitFor(() -> list.isShown() && list.getChildCount() == n, 5000));
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
		}
		return out;
	}

	/** Opened with nothing stored, the screen shows what the server sends (the adapter was never attached). */
	@Test
	public void noticesFromTheServerShowNewestFirstAndOpenTheirLinks() {
		TestApp.device();
		Activity main = TestApp.launch(NewMainActivity.class, null);
		main.findViewById(R.id.imgBtnMessage).performClick();
		Activity messages = TestApp.follow();
		// The server's three notices are listed newest first.
		assertEquals(List.of("节假日数据说明", "新功能：域名查询", "系统升级通知"), titles(messages, 3));

		ListView list = (ListView) messages.findViewById(R.id.message_list);
		// Row 0 has no link and opens nothing. Row 1 opens a WebViewActivity loaded with its
		// notice URL.
		shadowOf(list).performItemClick(0);
		assertNull("a notice without a link opens nothing", TestApp.nextIntent());
		shadowOf(list).performItemClick(1);
		Activity web = TestApp.follow();
		assertTrue(web instanceof WebViewActivity);
		assertEquals("http://127.0.0.1:18080/notice?id=2", shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
	}

	/** Reopening keeps the stored notices and asks only for newer ones; Clear empties the list. */
	@Test
	public void reopeningAddsOnlyNewerNoticesAndClearEmptiesTheList() throws Exception {
		StandInServer server = TestApp.device();
		// The first open stores the three notices, so the reopening below starts from them.
		titles(TestApp.launch(MessageActivity.class, null), 3);
		synchronized (server) {
			// Gives the new notice a time later than the stored ones, so it is the only one a
			// time-based request would return.
			server.data().getJSONArray("notices").put(new JSONObject().put("id", "9").put("title", "新报表上线")
					.put("text", "实时访客报表已上线。").put("link", "").put("time", "2024-07-01 08:00:00"));
		}
		Activity messages = TestApp.launch(MessageActivity.class, null);
		assertEquals(List.of("新报表上线", "节假日数据说明", "新功能：域名查询", "系统升级通知"), titles(messages, 4));
		JSONArray requests;
		synchronized (server) {
			requests = server.data().getJSONObject("recorded").getJSONArray("requests");
		}
		JSONObject last = requests.getJSONObject(requests.length() - 1).getJSONObject("params");
		assertEquals("getNotice", last.getString("method"));
		// The request's cond time equals the newest stored notice's time, so the reload asks only
		// for notices after it.
		assertEquals("2024-06-10 18:00:00", new JSONObject(last.getString("cond")).getString("time"));

		// Clear hides the list and shows the empty text.
		messages.findViewById(R.id.topRightMessageClear).performClick();
		TestApp.settle(100);
		assertEquals(View.GONE, messages.findViewById(R.id.message_list).getVisibility());
		assertTrue(TestApp.texts(messages).contains("暂无消息"));
		Activity again = TestApp.launch(MessageActivity.class, null);
		// A fresh screen one second later is still empty, so cleared notices are not fetched
		// again.
		TestApp.settle(1000);
		assertTrue("nothing comes back", TestApp.texts(again).contains("暂无消息"));
	}
}
