/*
 * Covers the main screen and the subscription screen against the server's product list.
 * mainScreen() starts from the launcher and passes the intro. page() and titles() read the pager's
 * grids in on-screen order, and logosShown() polls until the downloaded logos replace the default
 * icon. The tests cover paging by six with an add tile and the indicator dots. They also cover
 * refreshing from the menu, the toast when a saved-account product cannot reach the server, and
 * sending subscription changes back to the grid.
 */
package com.talrezo.dailydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.manager.ProductManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.manager.UserManager;
import com.talrezo.dailydata.utils.DataMD5;
import com.talrezo.server.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The main screen (NewMainActivity) and the subscription screen (ProductSubscription). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The six default products in grid order, which fill the first page exactly.
	 */
	private static final List<String> PRODUCTS = List.of("网站统计", "全站统计", "密码查看", "广告统计", "域名查询", "事件分析");

	private StandInServer server;
	private Application app;

	@Before
	public void setUp() {
		server = TestApp.device();
		app = RuntimeEnvironment.getApplication();
	}

	/** A first run from the launcher, through the intro's start button. */
	private NewMainActivity mainScreen() {
		// Launches the app, waits up to 15 s for the intro, and presses its start button to reach
		// the main screen.
		TestApp.launchApp();
		TestApp.followWhenStarted(15000).findViewById(R.id.imageButtonStart).performClick();
		return (NewMainActivity) TestApp.followWhenStarted(5000);
	}

	/** The grid of a page, pages being side by side in the pager. */
	private static GridView page(Activity main, int index) {
		// The pager's child order is not its page order, so children are sorted by their left
		// edge; index 0 is the leftmost page.
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.viewProductList);
		List<View> pages = new ArrayList<View>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			pages.add(pager.getChildAt(i));
		}
		pages.sort(Comparator.comparingInt(View::getLeft));
		return (GridView) pages.get(index);
	}

	/**
	 * Reads the adapter rather than drawn cells. The add tile shows up as an empty title.
	 */
	private static List<String> titles(GridView grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			out.add(((Product) grid.getAdapter().getItem(i)).getTitle());
		}
		return out;
	}

	/** Whether every shown logo with the given id is a downloaded picture, not the default icon. */
	private static boolean logosShown(ViewGroup parent, int logoId, int count) {
		for (int i = 0; i < count; i++) {
			ImageView logo = (ImageView) parent.getChildAt(i).findViewById(logoId);
			// A logo still unset, or still the default_icon resource, counts as not yet
			// downloaded.
			if (logo.getDrawable() == null || shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.default_icon) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void showsTheDateAndTheSubscribedProductsInPagesOfSixWithLogos() throws Exception {
		synchronized (server) {
			// A seventh product overflows the six-per-page grid onto a second page.
			server.data().getJSONArray("products").put(new JSONObject().put("id", "7").put("name", "第七产品"));
		}
		NewMainActivity main = mainScreen();
		String date = ((TextView) main.findViewById(R.id.textView1)).getText().toString();
		// Expects the year, month and day with zero padding, followed by a one-character weekday.
		assertTrue(date, date.matches("\\d{4}年\\d{2}月\\d{2}日 星期."));
		GridView first = page(main, 0);
		assertEquals(PRODUCTS, titles(first));
		assertTrue(TestApp.waitFor(() -> logosShown(first, R.id.imgProductIcon, first.getChildCount()), 10000));
		for (Product p : new ProductManager().getProduct(0)) {
			// Each logo is cached in the cache directory under the MD5 digest of its URL plus
			// ".png".
			assertTrue(new File(main.getCacheDir(), DataMD5.getMD5(p.getLogoUrl()) + ".png").exists());
		}

		// Page 2 is laid out beside page 1, and its logo shows before it is turned to.
		GridView second = page(main, 1);
		// Page 2 holds the seventh product followed by the add tile.
		assertEquals(List.of("第七产品", ""), titles(second));
		assertTrue(TestApp.waitFor(() -> logosShown(second, R.id.imgProductIcon, second.getChildCount()), 10000));

		ViewGroup dots = (ViewGroup) main.findViewById(R.id.indicator);
		// One dot per page, and the selected dot follows the pager's current item.
		assertEquals(2, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isSelected());
		((ViewPager) main.findViewById(R.id.viewProductList)).setCurrentItem(1);
		TestApp.settle(300);
		assertTrue(dots.getChildAt(1).isSelected());
		assertEquals("2/2", ((TextView) main.findViewById(R.id.textPageControl)).getText().toString());
		ImageView add = (ImageView) second.getChildAt(1).findViewById(R.id.imgProductIcon);
		// The add tile uses the add_pro drawable rather than a downloaded logo.
		assertEquals(R.drawable.add_pro, shadowOf(add.getDrawable()).getCreatedFromResId());

		// A single back press shows the exit hint instead of leaving.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.exit_info_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshMenuShowsTheServersNewList() throws Exception {
		NewMainActivity main = mainScreen();
		synchronized (server) {
			// The product is renamed after the grid has loaded, so only the menu refresh (item 0)
			// can bring the new name in.
			server.data().getJSONArray("products").getJSONObject(0).put("name", "网站统计（新）");
		}
		shadowOf(main).clickMenuItem(0);
		assertTrue(TestApp.waitFor(() -> titles(page(main, 0)).contains("网站统计（新）"), 10000));
	}

	@Test
	public void networkErrorOpeningAProductShowsAToast() throws Exception {
		NewMainActivity main = mainScreen();
		User user = new User();
		user.setUsername("webmaster");
		user.setMd5password(DataMD5.getMD5("master123"));
		StatusManager.current_product = new ProductManager().getProductById("2");
		// With an account saved, tapping the product logs in over the network instead of opening
		// the login form, so stopping the server yields the connection toast.
		assertEquals(0, new UserManager().addUser(StatusManager.current_product, user));
		server.stop();
		try {
			GridView first = page(main, 0);
			first.performItemClick(first.getChildAt(0), 0, 0);
			assertTrue(TestApp.waitFor(() -> app.getString(R.string.connect_exception).equals(ShadowToast.getTextOfLatestToast()), 10000));
		} finally {
			// Restarts the server even if the test fails, so later tests still have it.
			StandInServer.start();
		}
	}

	@Test
	public void subscriptionChangesShowOnTheMainGrid() {
		NewMainActivity main = mainScreen();
		GridView second = page(main, 1);
		// Child 0 of page 2 is the add tile, which opens subscription for a result with request
		// code 3000.
		second.performItemClick(second.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(3000, request.requestCode);
		ProductSubscription subscription = (ProductSubscription) TestApp.open(request.intent);
		ListView list = (ListView) subscription.findViewById(R.id.product_list);
		assertTrue(TestApp.waitFor(() -> logosShown(list, R.id.source_logo, list.getChildCount()), 10000));

		// Unsubscribe the second product, then drag the third to the top by its grabber.
		list.getChildAt(1).findViewById(R.id.imgViewAdd).performClick();
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.viewGrabber).getVisibility());
		drag(list, list.getChildAt(2).findViewById(R.id.viewGrabber), list.getChildAt(0));
		// Saving finishes with result code 3001. The result is then handed to the main screen by
		// hand.
		subscription.findViewById(R.id.topRightButtonSubscription).performClick();
		assertTrue(subscription.isFinishing());
		assertEquals(3001, shadowOf(subscription).getResultCode());

		shadowOf(main).receiveResult(request.intent, 3001, null);
		TestApp.settle(100);
		// The dragged product is now first and the unsubscribed one is gone. Five products and the
		// add tile fit on a single page.
		assertEquals(List.of("密码查看", "网站统计", "广告统计", "域名查询", "事件分析", ""), titles(page(main, 0)));
		assertEquals(1, ((ViewPager) main.findViewById(R.id.viewProductList)).getAdapter().getCount());
	}

	/** Presses on the grabber and lets go over the target row. */
	private static void drag(ListView list, View grabber, View target) {
		// Touch events sent to the list use its own coordinates, so the grabber's centre is its
		// window position minus the list's. The target row's getTop() is already relative to the
		// list.
		int[] origin = new int[2];
		int[] at = new int[2];
		list.getLocationInWindow(origin);
		grabber.getLocationInWindow(at);
		float x = at[0] - origin[0] + grabber.getWidth() / 2f;
		float y = at[1] - origin[1] + grabber.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		float to = target.getTop() + target.getHeight() / 2f;
		// DOWN, MOVE and UP are 50 ms apart at the same x, moving only vertically to the target
		// row's middle.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, to, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, to, 0));
		TestApp.settle(100);
	}
}
