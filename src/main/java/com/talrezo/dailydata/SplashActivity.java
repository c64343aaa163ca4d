/*
 * Runs a three-page introductory pager with dot indicators and a start button that appears only on
 * the last page. initSplash inflates the three page views once and hands them to an adapter that
 * adds and removes those same instances. MyOnPageChangeListener forwards each selected page to
 * selected, which updates the dots and the button. btnStartWelcome posts a push-list fetch to
 * subHandler, then opens either the password check or the main screen and finishes the splash; it
 * reads passwordManager, which onCreate creates after initSplash.
 */
package com.talrezo.dailydata;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.PasswordManager;
import com.talrezo.dailydata.manager.UpdateManager;

import java.util.ArrayList;

public class SplashActivity extends BaseActivity {

	PasswordManager passwordManager;

	private ViewPager mViewPager;
	private PagerTitleStrip mPagerTitleStrip;
	private ImageView mPage0;
	private ImageView mPage1;
	private ImageView mPage2;
	private ImageView mPageImg;
	// 引导页面按钮
	private Button btnImageStart;
	private int currIndex = 0;// 当前页卡编号
	/**
	 * Dot order equals page order, because selected compares each dot's place in this list with
	 * the page index.
	 */
	private ArrayList<ImageView> pageImages = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new UpdateManager();
		/**
		 * 初始化引导页面
		 */
		initSplash();

		passwordManager = new PasswordManager(this);
	}

	public void initSplash() {
		setContentView(R.layout.splash);

		// 绑定控件
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mPagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pagerTitle);
		mPage0 = (ImageView) findViewById(R.id.imageView1);
		mPage1 = (ImageView) findViewById(R.id.imageView2);
		mPage2 = (ImageView) findViewById(R.id.imageView3);
		btnImageStart = (Button) findViewById(R.id.imageButtonStart);

		// Added in page order, so dot i lights up for page i.
		pageImages.add(mPage0);
		pageImages.add(mPage1);
		pageImages.add(mPage2);
		// 以下为View
		LayoutInflater inflater = LayoutInflater.from(this);
		View view1 = inflater.inflate(R.layout.splash_view1, null);
		View view2 = inflater.inflate(R.layout.splash_view2, null);
		View view3 = inflater.inflate(R.layout.splash_view3, null);

		// 每个页面的view数据
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);

		// 填充ViewPager的数据适配器
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Identity comparison works because instantiateItem returns the page view itself
				// as the key object.
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));// 删除页卡
			}

			@Override
			public CharSequence getPageTitle(int position) { // 这个方法用来显示页卡的标题
				// An empty title keeps the PagerTitleStrip blank for every page.
				return "";
			}

			@Override
			public Object instantiateItem(View container, int position) { // 这个方法用来实例化页卡
				((ViewPager) container).addView(views.get(position));// 增加页卡
				return views.get(position);
			}

		};

		// 绑定适配器
		mViewPager.setAdapter(mPagerAdapter);

	}

	/**
	 * 启动程序按钮
	 * 
	 * @param v
	 */
	public void btnStartWelcome(View v) {
		// The push-list fetch is only posted here; navigation below goes ahead without waiting for
		// it.
		subHandler.post(new Runnable() {

			@Override
			public void run() {
				NetManager netManager = new NetManager();
				netManager.getPushList();
			}
		});
		// With the password switch on and a password stored, the user goes through
		// PasswordSettingActivity first, flagged with isPasswordValid.
		if (passwordManager.getOffOnState() && passwordManager.havePassword()) {
			Intent intent = new Intent(this, PasswordSettingActivity.class);
			intent.putExtra("isPasswordValid", true);
			startDataActivity(intent);
		} else {

			this.startDataActivity(NewMainActivity.class);
		}
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		// Finishing the splash removes it from the back stack, so pressing back on the next screen
		// does not return to the pager.
		finishDataActivity();
	}

	/**
	 * 
	 * 设置页卡
	 */
	public void selected(int index) {
		// i tracks each dot's position during the for-each loop.
		int i = 0;
		for (ImageView currView : pageImages) {
				
			if (index == i) {
				currView.setImageResource(R.drawable.page_now);
			} else {
				currView.setImageResource(R.drawable.page);
			}
			i++;

		}

		// 当滑动到最后一个页面是显示按钮
		if (index == 2) {
			btnImageStart.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the button's space in the layout, so the layout
			// does not shift between pages.
			btnImageStart.setVisibility(View.INVISIBLE);
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Only page selection matters here; the scroll callbacks are left empty.
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// 在onPageSelected方法中切换圖片
			selected(position);

		}

	}

}
