/*
 * Hosts three embedded activities (home products, messages, settings) as pages of a ViewPager
 * under a bottom tab bar. Each page is the decor view of an activity started through the local
 * activity manager under a string-resource id, and other methods use that id to fetch the activity
 * again. onCreate builds the pages, the tab holders and the pager, then posts Director init and
 * intent handling to the main looper. Tab clicks, page swipes and activity results keep
 * currItemIndex, the tab highlighting and the footbar visibility in step through selectedItem. A
 * sub-site list view can take over the current page, with the replaced page kept in currParentView
 * until backParentActivity puts it back.
 */
package com.talrezo.dailydata;

import android.app.ActivityGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.MessageManager;
import com.talrezo.dailydata.manager.ProductManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.manager.UserManager;
import com.talrezo.dailydata.utils.DataLog;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MainActivityGroup extends ActivityGroup {

	/**
	 * Set in onCreate, so getInstance returns null until the first onCreate has run.
	 */
	private static MainActivityGroup instance;
	/**
	 * Assigned from StatusManager.current_product when a login-ok result arrives.
	 */
	private Product currInfo;


	// holders for the tab bar items
	private ArrayList<ViewHolder> listItem = new ArrayList<ViewHolder>(2);

	// index of the selected tab
	private int currItemIndex = 0;
	// pager holding the tab pages
	private ViewPager tabViewPager;
	// pages shown by the pager
	ArrayList<View> views;

	// page replaced while the sub-site list is shown
	private View currParentView;

	// tab bar views
	private View  viewFootBar, viewItemHome, viewItemMessage, viewItemSet,viewCenter,
			viewItemSubscribe;


	// options menu ids
	private final int  MENU_GROUP_ID = 0, MENU_ORDER_ID = 0, 
			MENU_REFRESH_ID = 0;

	// handler on the main looper
	Handler mainHandler;

	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);

	/**
	 * Adapter built by initViewPager over views; several methods set it on the pager again so the
	 * pages are rebuilt after views changes.
	 */
	PagerAdapter mPagerAdapter;

	public static MainActivityGroup getInstance() {
		return instance;
	}

	public int getCurrItemIndex() {
		return currItemIndex;
	}

	/**
	 * Order matters: initTabView must fill views before initViewPager builds the adapter over it,
	 * and initItem must fill listItem before initViewPager calls selectedItem, which reads
	 * listItem entries 0 to 2.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_actgroup);
		instance = this;
		initTabView();
		initItem();
		initViewPager(0);

		mainHandler = new Handler(Looper.getMainLooper());

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Class.forName loads and statically initializes AsyncTask on the main thread
					// before Director init runs; a ClassNotFoundException skips both init and
					// intent handling.
					Class.forName("android.os.AsyncTask");
					Director.getInstance().init(
							MainActivityGroup.this);
					doAgooIntent();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

    /**
     * Any extras on the current intent are treated as a notification tap: all of this app's
     * notifications are cancelled and the message tab is reloaded and shown. An intent without
     * extras does nothing, and a failing cancelAll is only logged.
     */
    public void doAgooIntent(){
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		DataLog.info("do agoo intent:  " + extras);
		if (extras != null) {
			NotificationManager manager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				manager.cancelAll();
			} catch (Exception e) {
				DataLog.warning("NotificationManager cancelAll  :  " + e);
			}
			fromIntentToMessage();
		}
    }
	private void fromIntentToMessage() {
		reloadMessageAct();
	}

	/**
	 * Looks the product up by id; a missing product is only logged, otherwise the home page's
	 * ProductActivity receives it through onSelectedProduct.
	 */
	private void fromIntentToSiteList(String product_id) {
		ProductManager manager = new ProductManager();
		Product currInfo = manager.getProductById(product_id);
		if (currInfo == null) {
			DataLog.info("Intent  product  id :  " + product_id + " currInfo=null");
		} else {
			ProductActivity pa = (ProductActivity) getLocalActivityManager()
					.getActivity(
							getResources().getString(R.string.title_home));
			pa.onSelectedProduct(currInfo, this);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * GONE frees the bar's space; dispatchKeyEvent tests for GONE to tell that the sub-site list
	 * is showing.
	 */
	public void hideFootbar(boolean isHide) {
		if (isHide) {
			viewFootBar.setVisibility(View.GONE);
		} else {
			viewFootBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		DataLog.debug("onPrepareOptionsMenu.... ");
		// The group is removed first so the refresh item is added at most once, and only while the
		// home tab (index 0) is selected.
		menu.removeGroup(MENU_GROUP_ID);

		if (currItemIndex == 0) {
			DataLog.debug("main group onCreateOptionsMenu.... ");
			menu.add(MENU_GROUP_ID, MENU_ORDER_ID, MENU_ORDER_ID,
					R.string.menu_refresh);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Matches the item id given to the refresh entry, so choosing it refreshes the home page's
		// list.
		case MENU_ORDER_ID:
			ProductActivity pa = (ProductActivity) getLocalActivityManager()
					.getActivity(
							getResources().getString(R.string.title_home));
			pa.refershListView();
			break;

		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DataLog.info("main group:onKeyDown: keyCode:" + keyCode);
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			DataLog.info("main group:onKeyDown:KEYCODE_BACK");
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Time in ms of the last back press that showed the exit toast; 0 until the first one.
	 */
	long exitTime = 0;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		DataLog.debug("4----" + event.getKeyCode() + "-----"
				+ event.getAction());

		// While the footbar is hidden, back events of every action go to the activity under
		// title_cnzz, and its onKeyDown result is returned.
		if (viewFootBar.getVisibility() == View.GONE
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return getLocalActivityManager()
					.getActivity(
							getResources().getString(R.string.title_cnzz))
					.onKeyDown(event.getKeyCode(), event);
		} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// a second back press within two seconds exits the app
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				// Reached when more than 2000 ms passed since the last stamp; with exitTime at 0
				// the first press always lands here. Example: presses at t and t+1500 ms exit,
				// presses at t and t+2500 ms only show the toast again.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.exit_info_message), Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Unless the password is to be kept, the stored user is deleted before
				// StatusManager is cleared and the process exits.
				UserManager manager = new UserManager();
				if (!StatusManager.needSavePass) {
					manager.deleteUser(StatusManager.current_user);
				}
				StatusManager.destory();
				finish();
				System.exit(0);
			}
			return true;

		} else {
			return super.dispatchKeyEvent(event);
		}
	}


	@Override
	protected void onRestart() {
		// Lets the activity of the selected tab refresh its data; BaseActivity.listActivity must
		// be ordered like the tab indices 0 to 2.
		BaseActivity.listActivity.get(currItemIndex).onDataRestart();
		DataLog.warning("actgroup onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		DataLog.warning("actgroup onResume");
		super.onResume();
		// Paired with the onPause call below to mark the analytics session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DataLog.warning("OnNewIntent\u8fdb\u6765\u4e86");
		// setIntent makes getIntent in doAgooIntent see the new extras; the posted runnable runs
		// after onNewIntent returns.
		setIntent(intent);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				doAgooIntent();	
			}
		});
	}

	@Override
	protected void onPause() {
		DataLog.warning("actgroup onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		DataLog.warning("actgroup onStop");
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		// Same cleanup as the double-back exit path: the stored user is removed unless
		// needSavePass is set.
		UserManager manager = new UserManager();
		if (!StatusManager.needSavePass) {
			manager.deleteUser(StatusManager.current_user);
		}
		MessageManager.getInstance().onDestory();
		super.onDestroy();

	}

	/**
	 * Holders are added in home, message, set order so listItem indices match the page indices
	 * used by selectedItem.
	 */
	public void initItem() {
		viewFootBar = findViewById(R.id.bottomView);
		viewItemHome = findViewById(R.id.tabItemHome);
		viewItemMessage = findViewById(R.id.tabItemMessage);
		viewItemSet = findViewById(R.id.tabItemSet);

		// holders for each tab item
		ViewHolder vholder = new ViewHolder();
		vholder.tabImageView = (ImageView) viewItemHome
				.findViewById(R.id.tabImageHome);
		vholder.tabTextView = (TextView) viewItemHome
				.findViewById(R.id.tabTextHome);

		listItem.add(vholder);

		vholder = new ViewHolder();
		vholder.tabImageView = (ImageView) viewItemMessage
				.findViewById(R.id.tabImageMessage);
		vholder.tabTextView = (TextView) viewItemMessage
				.findViewById(R.id.tabTextMessage);

		listItem.add(vholder);

		vholder = new ViewHolder();

		vholder.tabImageView = (ImageView) viewItemSet
				.findViewById(R.id.tabImageSet);
		vholder.tabTextView = (TextView) viewItemSet
				.findViewById(R.id.tabTextSet);

		listItem.add(vholder);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Branches on resultCode, not requestCode. RESULT_CODE_SUB_INFO_SET switches to the message
		// tab; RESULT_CODE_LOGIN_OK opens the sub-site list for the current product.
		switch (resultCode) {
		case Director.RESULT_CODE_SUB_INFO_SET:

			// Pager and currItemIndex both move to the message tab before selectedItem;
			// reloadSetActivity then re-sets the adapter on index 1 and reloads the home and
			// settings pages.
			tabViewPager.setCurrentItem(1);
			currItemIndex = 1;
			selectedItem(currItemIndex);
			
			reloadSetActivity();
			break;
		case Director.RESULT_CODE_LOGIN_OK:

			currInfo = StatusManager.current_product;
			// Only a product whose sub flag equals "y" opens the sub-site list; comparing from the
			// literal tolerates a null flag.
			if ("y".equals(currInfo.getSubFlag())) {
				startSubActivtiy(currInfo);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Starts SubSiteListActivity under title_cnzz with the product as "sourceInfo" and puts its
	 * view into the slot of the current tab, keeping the replaced view in currParentView. Setting
	 * the adapter again makes the pager rebuild its pages from views.
	 */
	public void startSubActivtiy(Product info) {
		hideFootbar(true);
		// Set before selectedItem runs below so tab 0 keeps the footbar hidden.
		isSitePage = true;
		Intent intent = new Intent(this, SubSiteListActivity.class);
		intent.putExtra("sourceInfo", info);

		View subSiteView = getLocalActivityManager().startActivity(
				getResources().getString(R.string.title_cnzz), intent)
				.getDecorView();

		SettingActivity sa = (SettingActivity) getLocalActivityManager()
				.getActivity(
						getResources().getString(R.string.title_set));
		if (sa != null) {
			sa.reload();
		}
		currParentView = views.get(currItemIndex);
		views.set(currItemIndex, subSiteView);
		tabViewPager.setAdapter(mPagerAdapter);
		tabViewPager.setCurrentItem(currItemIndex);
		selectedItem(currItemIndex);
		// -1 keeps the next home-tab click from returning early, so it restores and reloads the
		// pages.
		preItemIndex = -1;

	}

	/**
	 * Re-setting the adapter rebuilds the pages on currItemIndex; then the home and settings pages
	 * reload and preItemIndex is reset so the next home click reloads as well.
	 */
	public void reloadSetActivity() {
		DataLog.debug("reloadSetActivity ");

		ProductActivity pa = (ProductActivity) getLocalActivityManager()
				.getActivity(
						getResources().getString(
								R.string.title_home));
		tabViewPager.setAdapter(mPagerAdapter);
		tabViewPager.setCurrentItem(currItemIndex);
		pa.reload();

		SettingActivity sa = (SettingActivity) getLocalActivityManager()
				.getActivity(getResources().getString(R.string.title_set));
		sa.reload();
		preItemIndex = -1;
	}

	/**
	 * True while the sub-site list stands in for a page; selectedItem keeps the footbar hidden for
	 * tab 0 while it is set.
	 */
	boolean isSitePage = false;

	/**
	 * Puts the saved page back into the slot of currItemIndex, so currItemIndex must be the slot
	 * startSubActivtiy replaced. initViewPager then rebuilds the pager on that index and all three
	 * tab activities reload.
	 */
	public void backParentActivity() {
		DataLog.debug("backParentActivity ");
		isSitePage = false;
		hideFootbar(false);

		ProductActivity pa = (ProductActivity) getLocalActivityManager()
				.getActivity(
						getResources().getString(
								R.string.title_home));
		views.set(currItemIndex, currParentView);
		initViewPager(currItemIndex);
		pa.reload();

		SettingActivity sa = (SettingActivity) getLocalActivityManager()
				.getActivity(getResources().getString(R.string.title_set));
		sa.reload();

		MessageActivity ma = (MessageActivity) getLocalActivityManager()
				.getActivity(
						getResources().getString(R.string.title_message));
		ma.reload();

	}

	/**
	 * Posted to the main looper; message and settings reload first, then initTabView rebuilds
	 * views and initViewPager(1) recreates the pager showing the message tab.
	 */
	public void reloadMessageAct() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				MessageActivity ma = ((MessageActivity) getLocalActivityManager()

						.getActivity(getResources().getString(
								R.string.title_message)));
				ma.reload();
				SettingActivity sa = (SettingActivity) MainActivityGroup.this
						.getLocalActivityManager()
						.getActivity(
								getResources().getString(
										R.string.title_set));
				sa.reload();
				initTabView();
				initViewPager(1);
			}
		});
	}

	/**
	 * The list order fixes the page indices: 0 home, 1 message, 2 settings. The string-resource
	 * ids used here are the keys other methods pass to getActivity.
	 */
	public void initTabView() {
		Intent intent = new Intent(this, ProductActivity.class);
		View homeView = getLocalActivityManager().startActivity(
				getResources().getString(R.string.title_home), intent)
				.getDecorView();

		View messageView = getLocalActivityManager().startActivity(
				getResources().getString(R.string.title_message),
				new Intent(this, MessageActivity.class)).getDecorView();

		View setView = getLocalActivityManager().startActivity(
				getResources().getString(R.string.title_set),
				new Intent(this, SettingActivity.class)).getDecorView();

		views = new ArrayList<View>(3);

		views.add(homeView);
		views.add(messageView);
		views.add(setView);
	}

	// builds the pager adapter and replaces the pager's scroller with a fixed-speed one
	public void initViewPager(int currIndex) {
		tabViewPager = (ViewPager) findViewById(R.id.tabViewPager);
		// Swipes reach onPageSelected, which keeps currItemIndex and the tab highlighting in step.
		tabViewPager.setOnPageChangeListener(new OnViewPageChangeListener());
		mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Identity check works because instantiateItem returns the page view itself as the
				// key.
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				if (container != null) {
					((ViewPager) container).addView(views.get(position));
				}
				// The view is returned even when the container is null, so the key always matches
				// isViewFromObject.
				return views.get(position);
			}

		};
		// initViewPager runs again from backParentActivity and reloadMessageAct, so page views
		// added by an earlier adapter are cleared first.
		if (tabViewPager.getChildCount() > 0) {
			tabViewPager.removeAllViews();
		}
		tabViewPager.setAdapter(mPagerAdapter);
		tabViewPager.setCurrentItem(currIndex);
		currItemIndex = currIndex;
		selectedItem(currItemIndex);

		// Replaces ViewPager's private mScroller field so every page scroll takes
		// FixedSpeedScroller's fixed duration; if the field cannot be set, the exception is
		// printed and the default scroller stays.
		try {
			Field scrollerField;
			scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(
					tabViewPager.getContext(),
					new AccelerateInterpolator());

			scrollerField.set(tabViewPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class OnViewPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int state) {

		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/**
		 * The single default case handles every position: it updates currItemIndex and
		 * highlighting, then asks that page's activity to refresh through onDataRestart.
		 */
		public void onPageSelected(int position) {
			switch (position) {
			default:
				currItemIndex = position;
				selectedItem(currItemIndex);
				BaseActivity.listActivity.get(currItemIndex)
						.onDataRestart();
				break;
			}

		}
	}

	/**
	 * Index of the tab that was last clicked.
	 */
	int preItemIndex = -1;

	/**
	 * Home leaves the sub-site page first when one is shown, then restores currParentView and
	 * reloads all three activities. Message and settings only switch pages, record preItemIndex
	 * and, for messages, reload. Every path except the early return ends in selectedItem and
	 * onItemChange for the chosen tab.
	 */
	public void viewOnClick(View v) {
		DataLog.debug("onClickId: " + v.getId());
		switch (v.getId()) {
		case R.id.tabItemHome:
			tabViewPager.setCurrentItem(0);
			if (isSitePage) {
				isSitePage = false;
				backParentActivity();
			}
			currItemIndex = 0;
			// Example: two home clicks in a row; the first stores 0 in preItemIndex and reloads,
			// the second returns here, skipping the reload, selectedItem and onItemChange.
			if (preItemIndex == currItemIndex) {
				return;
			}
			tabViewPager.setAdapter(mPagerAdapter);
			if (currParentView != null) {
				views.set(currItemIndex, currParentView);
			}

			ProductActivity pa = (ProductActivity) getLocalActivityManager()
					.getActivity(
							getResources().getString(
									R.string.title_home));
			pa.reload();
			SettingActivity sa = (SettingActivity) getLocalActivityManager()
					.getActivity(
							getResources().getString(
									R.string.title_set));
			sa.reload();
			MessageActivity ma = (MessageActivity) getLocalActivityManager()
					.getActivity(
							getResources().getString(
									R.string.title_message));
			ma.reload();
			preItemIndex = currItemIndex;
			DataLog.debug("main site " + v.getId());
			break;
		case R.id.tabItemMessage:
			tabViewPager.setCurrentItem(1);
			currItemIndex = 1;
			preItemIndex = currItemIndex;
			reloadMessageAct();
			DataLog.debug("main  message" + v.getId());
			break;
		case R.id.tabItemSet:
			tabViewPager.setCurrentItem(2);
			currItemIndex = 2;
			preItemIndex = currItemIndex;
			DataLog.debug("main set " + v.getId());
			break;
		}
		selectedItem(currItemIndex);
		// Uses the same index-to-activity order as onRestart and onPageSelected.
		BaseActivity.listActivity.get(currItemIndex).onItemChange();
	}

	static class ViewHolder {
		ImageView tabImageView;
		TextView tabTextView;
	}

	/**
	 * Draws the chosen tab with its click icon and orange text and the others normal; an index
	 * outside 0 to 2 draws all three normal and leaves the footbar as it is. The footbar is shown
	 * for 1 and 2, and for 0 unless isSitePage is set.
	 */
	public void selectedItem(int index) {
		if (index == 0) {
			if (isSitePage) {
				hideFootbar(true);
			} else {
				hideFootbar(false);
			}

			listItem.get(0).tabImageView
					.setImageResource(R.drawable.tab_home_click);
			listItem.get(0).tabTextView
					.setTextColor(Color.rgb(0xff, 0x66, 0x00));
		} else {
			listItem.get(0).tabImageView
					.setImageResource(R.drawable.tab_home_normal);
			listItem.get(0).tabTextView.setTextColor(Color.BLACK);
		}
		if (index == 1) {
			hideFootbar(false);

			listItem.get(1).tabImageView
					.setImageResource(R.drawable.tab_message_click);

			listItem.get(1).tabTextView
					.setTextColor(Color.rgb(0xff, 0x66, 0x00));
		} else {
			listItem.get(1).tabImageView
					.setImageResource(R.drawable.tab_message_normal);
			listItem.get(1).tabTextView.setTextColor(Color.BLACK);
		}
		if (index == 2) {
			hideFootbar(false);

			listItem.get(2).tabImageView
					.setImageResource(R.drawable.tab_set_click);
			listItem.get(2).tabTextView
					.setTextColor(Color.rgb(0xff, 0x66, 0x00));
		} else {
			listItem.get(2).tabImageView
					.setImageResource(R.drawable.tab_set_normal);
			listItem.get(2).tabTextView.setTextColor(Color.BLACK);
		}

	}

	/**
	 * Scroller that always scrolls with a fixed duration.
	 */
	class FixedSpeedScroller extends Scroller {

		/**
		 * Scroll length in ms used for every scroll, replacing whatever duration the caller
		 * passes.
		 */
		private int mDuration = 300;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			// The requested duration is ignored in favour of mDuration.
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// The overload without a duration also uses mDuration.
			super.startScroll(startX, startY, dx, dy, mDuration);
		}


		/**
		 * Sets the fixed scroll duration.
		 * 
		 * @param time
		 */
		public void setmDuration(int time) {
			mDuration = time;
		}

		/**
		 * Returns the fixed scroll duration.
		 */
		public int getmDuration() {
			return mDuration;
		}
	}

}
