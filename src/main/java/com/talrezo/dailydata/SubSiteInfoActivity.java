/*
 * Shows one page per category of the current site, each in its own WebView inside a ViewPager,
 * with a horizontally scrolling bar of category tabs above it. Tabs and WebViews are both built
 * from listCategory in the same order, so tab i and page i refer to the same category. Swiping or
 * tapping a tab highlights that tab, scrolls the bar to bring it into view, and loads the page's
 * URL the first time it is shown. Each WebView's tag records whether its page has loaded. The
 * top-bar buttons either return to the caller, return a settings result, or log the user out and
 * open the login screen.
 */
package com.talrezo.dailydata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.talrezo.dailydata.entity.Category;
import com.talrezo.dailydata.manager.CategoryManager;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.manager.UserManager;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.view.TextProgressBar;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

public class SubSiteInfoActivity extends BaseActivity {

	private View topView;
	private TextView topTextTitle;
	private ImageView topLeftBack;
	private Button btnSwitchSite;
	/**
	 * Shared match-parent layout parameters applied to every WebView that createWebView builds, so
	 * each page fills the pager.
	 */
	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);

	private ImageButton topRightSet;
	private ImageView imageBtnRefresh;
	private ViewPager tabViewPager;
	private LinearLayout topCatetoryView;
	private CategoryManager categoryManager;
	private TextProgressBar loadingView;
	private HorizontalScrollView topScrollView;
	/**
	 * All three menu constants are zero: the refresh item is added with group, id and order 0, and
	 * onMenuItemSelected matches on id 0.
	 */
	private final int MENU_GROUP_ID = 0;
	private final int MENU_ORDER_ID = 0;
	private final int MENU_REFRESH_ID = 0;

	/**
	 * Holds one WebView per category, in listCategory order, so index i serves both pager page i
	 * and tab i. The list is filled in initView and destroyed in onDestroy.
	 */
	ArrayList<WebView> webViews;
	ArrayList<Category> listCategory;
	PagerAdapter mPagerAdapter;

	/**
	 * Horizontal offset of the tab bar, sampled in onPageSelected to decide which way to scroll.
	 */
	private int scrollX = 0;
	/**
	 * Index most recently passed to loadSelected. The refresh menu item reloads the page at this
	 * index.
	 */
	private int currIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		subLogTag = "SubSiteInfoAct-";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_site_info);
		// The manager must exist before initView, because initCategoryData reads the category list
		// from it.
		categoryManager = new CategoryManager();
		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MENU_GROUP_ID, MENU_REFRESH_ID, MENU_ORDER_ID,
				R.string.menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH_ID:
			// Shows the loading bar and reloads only the current page. onProgressChanged hides the
			// bar again once progress passes 80.
			loadingView.setVisibility(View.VISIBLE);
			webViews.get(currIndex).reload();
			MobclickAgent.onEvent(Director.getApplicationContext(), "refresh_report");
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	public void initView() {
		topView = findViewById(R.id.topView);
		topTextTitle = (TextView) topView.findViewById(R.id.topTextTitle);
		// StatusManager.current_site must be set before this activity starts, since its title is
		// read here.
		topTextTitle.setText(StatusManager.current_site.getTitle());
		topTextTitle.setTextSize(18);

		// 切换网站
		btnSwitchSite = (Button) topView.findViewById(R.id.btnSwitchSite);
		btnSwitchSite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchSite();
			}
		});
		// The switch-site button is shown only when a current product is set and its id equals
		// this exact string. Otherwise the button is removed from the layout.
		if (StatusManager.current_product != null
				&& "cnzzckmm".equals(StatusManager.current_product
						.getProductId())) {
			btnSwitchSite.setVisibility(View.VISIBLE);
		} else {
			btnSwitchSite.setVisibility(View.GONE);
		}

		topLeftBack = (ImageView) topView.findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		// The wider back area does the same finish and right-slide transition as the back icon.
		findViewById(R.id.topLeftBackView).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishDataActivity();
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_right_out);
					}
				});

		topRightSet = (ImageButton) topView.findViewById(R.id.topRightImageSet);
		// Hidden, but it still takes up its space in the top bar.
		topRightSet.setVisibility(View.INVISIBLE);
		topRightSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				// The result code is returned to the caller before finishing.
				setResult(Director.RESULT_CODE_SUB_INFO_SET, intent);
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		topScrollView = (HorizontalScrollView) findViewById(R.id.topScrollView);
		topScrollView.setHorizontalScrollBarEnabled(false);
		topScrollView.setHorizontalFadingEdgeEnabled(true);
		topScrollView.setFadingEdgeLength(1);

		// 初始化大类
		topCatetoryView = (LinearLayout) findViewById(R.id.topCatetoryView);
		// Must run before initCategoryView and before the WebViews are built, because both iterate
		// listCategory.
		initCategoryData();
		initCategoryView();

		// 主要内容部分
		tabViewPager = (ViewPager) findViewById(R.id.viewPager);

		// Every WebView is created up front. Only the loading of its URL waits until loadSelected.
		webViews = new ArrayList<WebView>(listCategory.size());
		for (int i = 0; i != listCategory.size(); i++) {
			webViews.add(createWebView(i));
		}

		// The adapter uses the WebView itself as the page key, so isViewFromObject is an identity
		// check. destroyItem only detaches the view from the pager, so the WebView and its loaded
		// content are kept for when the page comes back.
		mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return webViews.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(webViews.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(webViews.get(position));
				return webViews.get(position);
			}
		};
		tabViewPager.setOnPageChangeListener(new OnViewPageChangeListener());

		// Replace the pager's scroller to use a fixed page-switch duration
		try {
			Field scrollerField;

			// Reaches ViewPager's private scroller field by reflection. If any step throws, the
			// trace is printed and the pager keeps its default scroller.
			scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(
					tabViewPager.getContext(), new AccelerateInterpolator());
			scrollerField.set(tabViewPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// loadSelected makes this view visible, so it must be found before the calls below reach
		// loadSelected.
		loadingView = (TextProgressBar) findViewById(R.id.loadingView);

		// 设置Adapter
		tabViewPager.setAdapter(mPagerAdapter);
		// The "catePos" extra chooses the starting page and defaults to 0. For example, catePos 3
		// opens the fourth category.
		tabViewPager.setCurrentItem(getIntent().getIntExtra("catePos", 0));

		// Highlights the starting tab and loads its page directly, rather than relying on the
		// page-change listener.
		processSelected((LinearLayout) topCatetoryView.getChildAt(tabViewPager.getCurrentItem()));
		loadingView.progressStart();
		loadSelected(tabViewPager.getCurrentItem());
	}

	/**
	 * Clears session cookies, sets each string in listStr as a cookie for domainUrl, then syncs
	 * the cookie store. An empty list only clears the session cookies.
	 */
	public void setCookieToWebView(String domainUrl, ArrayList<String> listStr) {
		// 设置Cookie
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();
		Iterator<String> iter = listStr.iterator();
		while (iter.hasNext()) {
			String cookieStr = iter.next();
			cookieManager.setCookie(domainUrl, cookieStr);
		}
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Confirming deletes the stored current user, clears StatusManager.current_user, opens the
	 * login screen and finishes this activity. Cancel only dismisses the dialog.
	 */
	private void switchSite() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.login_switch_site_info);
		builder.setTitle(R.string.login_switch_site);

		builder.setPositiveButton(R.string.title_sure,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 点击友盟统计 切换网站
						MobclickAgent.onEvent(Director.getApplicationContext(), "switch_site");
						UserManager userManager = new UserManager();
						userManager.deleteUser(StatusManager.current_user);
						StatusManager.current_user = null;

						Intent intent = new Intent(SubSiteInfoActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finishDataActivity();
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_right_out);
					}
				});

		builder.setNegativeButton(R.string.title_cancle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Does nothing when there are no WebViews. Otherwise it records index as currIndex, then loads
	 * the URL unless the tag is already true. For example, the first visit to page 2 loads it. If
	 * the user leaves before progress passes 80, the tag stays false and the next visit loads the
	 * page again.
	 */
	public void loadSelected(int index) {

		if (webViews == null || webViews.size() == 0) {
			return;
		}
		WebView currView = webViews.get(index);
		currIndex = index;
		if (currView == null) {
			return;
		}

		// The tag marks whether this page has already been loaded
		Boolean loaded = (Boolean) currView.getTag();
		if (loaded == null || !loaded) {
			String url = listCategory.get(index).getUrl();
			DataLog.debug("webview url: " + url);
			currView.loadUrl(url);
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	public WebView createWebView(int index) {
		WebView webViewCategory = new WebView(this);

		webViewCategory.setLayoutParams(param);
		// Starts as not loaded; onProgressChanged flips the tag to true.
		webViewCategory.setTag(Boolean.valueOf(false));
		webViewCategory.getSettings().setJavaScriptEnabled(true);
		webViewCategory.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webViewCategory.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				DataLog.debug("shouldOverrideUrlLoading url:" + url);
				boolean rtn = false;
				if (url != null && StatusManager.current_timeout_url != null) {
					if (url
							.indexOf(StatusManager.current_timeout_url) != -1) {
						NetManager.setToken(null);
					}
					loadUrl(view, url);
					rtn = true;
				}

				return rtn;
			}
		});
		webViewCategory.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				DataLog.debug("progress:" + progress + "  url:"
						+ view.getUrl());
				// Progress above 80 counts as loaded: the bar is hidden and the tag is set so
				// loadSelected will not reload the page. Progress 85 marks the page; progress 80
				// does not.
				if (progress > 80) {
					loadingView.setVisibility(View.INVISIBLE);
					view.setTag(Boolean.valueOf(true));
				}
				super.onProgressChanged(view, progress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				DataLog.error("onJsAlert:" + message);
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Every console message is logged first. Messages containing the phrase below
				// return false straight away, without reaching the base handler.
				DataLog.info("ConsoleMessage:" + consoleMessage.message());

				if (consoleMessage.message()
						.indexOf("Unsafe JavaScript attempt to access") != -1) {
					return false;
				}

				return super.onConsoleMessage(consoleMessage);
			}
		});

		return webViewCategory;
	}

	/**
	 * Posts the load to subHandler with a 100 ms delay. If subHandler is null, the URL is not
	 * loaded.
	 */
	public void loadUrl(final WebView view, final String url) {
		if (subHandler != null) {
			subHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					view.loadUrl(url);
				}
			}, 100);
		}
	}

	/**
	 * Ignores any requested duration and uses mDuration (150 ms unless the setter changes it) for
	 * every scroll. Page switches therefore take the same time whatever the distance.
	 */
	class FixedSpeedScroller extends Scroller {
		private int mDuration = 150;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		public void setmDuration(int time) {
			mDuration = time;
		}

		public int getmDuration() {
			return mDuration;
		}
	}

	public class OnViewPageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			LinearLayout currView = (LinearLayout) topCatetoryView
					.getChildAt(index);
			processSelected(currView);

			// Example: with a screen width of 1080 and scrollX 200, the visible right edge is
			// 1280. A tab ending at 1400 scrolls the bar by 120. A tab starting at 150 scrolls it
			// by -(200-150)-10 = -60, leaving a 10 px margin.
			int viewLeft = currView.getLeft();
			int viewRight = currView.getRight();

			DisplayMetrics dm = getResources().getDisplayMetrics();
			int screenW = dm.widthPixels;
			scrollX = topScrollView.getScrollX();
			int realScreenW = scrollX + screenW;
			DataLog.debug("viewLeft:" + viewLeft + " viewRight:" + viewRight
					+ " scrllX:" + topScrollView.getScrollX() + " realScreenW:"
					+ realScreenW);

			// Scroll the category bar so the selected tab is visible
			if (viewRight > realScreenW) {
				final int offScrollX = viewRight - realScreenW;
				DataLog.debug("offScrollX:" + offScrollX);
				// The scroll is posted to mainHandler, so it runs after this callback returns
				// rather than inside it.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						topScrollView.scrollBy(offScrollX, 0);
					}
				});
			} else if (viewLeft < scrollX) {
				final int offScrollX = -(scrollX - viewLeft) - 10;
				DataLog.debug("offScrollX:" + offScrollX);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						topScrollView.scrollBy(offScrollX, 0);
					}
				});
			}
			// Loading comes after the highlight and scroll, and it also updates currIndex for the
			// refresh menu item.
			loadSelected(index);
		}
	}

	void initCategoryData() {
		listCategory = categoryManager.getCategoryList();
	}

	void initCategoryView() {
		for (int i = 0; i < listCategory.size(); i++) {
			LinearLayout cateItemView = (LinearLayout) View.inflate(this, R.layout.category_textview, null) ;

			Category category = listCategory.get(i);
			TextView cText = (TextView) cateItemView.findViewById(R.id.gateText);
			cText.setText(category.getName());

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			// The tag stores the tab's position, which the click listener uses to pick the
			// matching page.
			cateItemView.setTag(Integer.valueOf(i));
			topCatetoryView.addView(cateItemView, lp);

			cateItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					processSelected((LinearLayout) v);
					// If the pager really changes page, onPageSelected repeats the highlight and
					// calls loadSelected again. That second call loads only if the page's tag is
					// still false.
					loadSelected((Integer) v.getTag());
					tabViewPager.setCurrentItem(((Integer) v.getTag())
							.intValue());
				}
			});
		}
	}

	/**
	 * Gives the selected tab bold text and a visible indicator image, and gives every other tab
	 * normal text and a hidden image. Tabs are matched by reference, so a null or foreign view
	 * leaves all tabs unselected.
	 */
	public void processSelected(LinearLayout selView) {
		int tabCount = topCatetoryView.getChildCount();

		for (int i = 0; i != tabCount; i++) {
			LinearLayout layout = (LinearLayout) topCatetoryView.getChildAt(i);
			TextView currView = (TextView) layout
					.findViewById(R.id.gateText);

			ImageView currImage = (ImageView) layout
					.findViewById(R.id.gateImage);

			if (layout == selView) {
				currView.getPaint().setFakeBoldText(true);
				currImage.setVisibility(View.VISIBLE);
			} else {
				TextPaint tp = currView.getPaint();
				tp.setFakeBoldText(false);
				currImage.setVisibility(View.INVISIBLE);
			}
			// Changing fake-bold on the paint does not redraw on its own, so each view is
			// invalidated.
			currView.invalidate();
			currImage.invalidate();
			layout.invalidate();
		}
	}

	@Override
	public void onDestroy() {
		// Stops and destroys each WebView before the base class finishes destruction.
		for (int i = 0; i != webViews.size(); i++) {
			webViews.get(i).stopLoading();
			webViews.get(i).destroy();
		}
		super.onDestroy();
	}

}
