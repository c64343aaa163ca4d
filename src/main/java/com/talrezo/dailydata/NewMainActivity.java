/*
 * Shows the subscribed products as pages of two-column grids in a ViewPager, with an add entry at
 * the end of the product list, and routes each tap to the screen for that product. initViewPager
 * reads products from the local store and cuts them into pages of six, each with its own
 * GridViewAdapter, then binds the pager and the page indicator. Logos come from a cache file, then
 * a local file, then SyncImageLoader, whose callback finds the ImageView by its rowId tag.
 * onSelectedProduct shows the loading dialog, does network work on subHandler, and posts UI steps
 * to mainHandler. Back pressed twice within two seconds clears status and ends the process.
 */
package com.talrezo.dailydata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrezo.alifenxi.DplusLoginActivity;
import com.talrezo.alifenxi.DplusProductListActivity;
import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.entity.Site;
import com.talrezo.dailydata.manager.AgooManager;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.PreferenceManager;
import com.talrezo.dailydata.manager.ProductManager;
import com.talrezo.dailydata.manager.SiteManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.manager.SyncImageLoader;
import com.talrezo.dailydata.manager.UserManager;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataMD5;
import com.talrezo.dailydata.utils.DataNetUtils;
import com.talrezo.dailydata.utils.DataResult;
import com.talrezo.dailydata.utils.DataTools;
import com.talrezo.dailydata.view.IconPageIndicator;
import com.talrezo.dailydata.view.IconPagerAdapter;
import com.talrezo.dailydata.view.LoadingDialog;
import com.talrezo.sdk.dplus.Dplus;
import com.talrezo.sdk.dplus.DplusConfig;
import com.taobao.agoo.TaobaoRegister;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NewMainActivity extends BaseActivity {
	/**
	 * With 2 columns and 6 entries per page, a full page is three rows.
	 */
	private static final int APP_NUM_Columns = 2; // gridview的显示列数
	private static final int APP_PAGE_SIZE = 6; // gridview的显示个数(单页面)

	private final int MENU_GROUP_ID = 0;
	private final int MENU_ORDER_ID = 0;
	private final int MENU_REFRESH_ID = 0;

	private LinearLayout msgLay;
	private LinearLayout setLay;

	private ImageButton btnAdd;
	private ImageButton btnMessage;
	private ImageButton btnSetting;

	private ViewPager viewPager;
	private ViewPagerAdapter pageAdapter;

	private TextView textPageControl;
	private LinearLayout pageControl;
	/**
	 * Both are shared with the page-change listener. pageCount is set by initViewPager and pageNum
	 * follows the selected page.
	 */
	int pageCount = 0;
	int pageNum = 0;
	/**
	 * Rebuilt by each initViewPager call, so the last element is always the add entry whose rowId
	 * is -1.
	 */
	private ArrayList<Product> apps;
	/**
	 * Replaced on each rebuild and searched by the image listener to find a logo view by its tag.
	 */
	private ArrayList<GridView> gridViewArray;

	private ProductManager productManager;
	private TextView dateText;

	/**
	 * Created in onCreate with the listener field, which is set during field initialisation and so
	 * is not null when passed here.
	 */
	private SyncImageLoader syncImageLoader;

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MENU_GROUP_ID, MENU_REFRESH_ID, MENU_ORDER_ID, R.string.menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The loader and dialog are created before initViews, because initViews may build the pages at
	 * once. Director init is queued on mainHandler instead of run inline, after the AsyncTask
	 * class has been loaded.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_new);
		syncImageLoader = new SyncImageLoader(this, listener);

		loadingDialog = new LoadingDialog(this);

		initViews();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Class.forName("android.os.AsyncTask");
					Director.getInstance().init(NewMainActivity.this);
				} catch (ClassNotFoundException e) {

					e.printStackTrace();
				}
			}
		});

	}

	protected void onStart() {
		super.onStart();
	}

	/**
	 * Rebuilds every page whenever the activity comes back from stopped, so products added
	 * elsewhere appear. It is also how the pages get built after a push start skipped
	 * initViewPager.
	 */
	protected void onRestart() {
		super.onRestart();
		initViewPager();
		DataLog.debug("_______mList.size______" + apps.size());
	}

	/**
	 * The switch tests resultCode, not requestCode, so any child returning REQ_CODE_SUBC_ADD_OK
	 * triggers a rebuild.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		// REQ_CODE_SUBC_ADD_OK rebuilds all pages from the local product store. Any other result
		// leaves the pages unchanged.
		case Director.REQ_CODE_SUBC_ADD_OK:
			initViewPager();
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化按钮
	 */
	public void initViews() {

		DataLog.debug("deveiceid " + TaobaoRegister.getRegistrationId(this));

		// 首先根据id来获取按钮对象
		btnAdd = (ImageButton) findViewById(R.id.imgBtnAdd); // 产品订阅
		msgLay = (LinearLayout) findViewById(R.id.msg_lay);
		setLay = (LinearLayout) findViewById(R.id.set_lay);
		btnMessage = (ImageButton) findViewById(R.id.imgBtnMessage); // 消息
		btnSetting = (ImageButton) findViewById(R.id.imgBtnSet); // 设置
		dateText = (TextView) findViewById(R.id.textView1);
		// The header date is taken once, when the views are set up.
		dateText.setText(DataTools.formatDateWeekInfo(new Date()));
		// 注册监听器监听器
		btnAdd.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivityForResult(new Intent(NewMainActivity.this, ProductSubscription.class),
						Director.REQ_CODE_SUBC_ADD);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}

		});

		btnMessage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Dplus.track("消息", null, "标签1,标签2");
				Intent intent = new Intent(NewMainActivity.this, MessageActivity.class);
				startDataActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		msgLay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(NewMainActivity.this, MessageActivity.class);
				startDataActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		btnSetting.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(NewMainActivity.this, SettingActivity.class);
				startDataActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		setLay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(NewMainActivity.this, SettingActivity.class);
				startDataActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		// The store and pager must be set before initViewPager runs below, because it reads both.
		productManager = new ProductManager();
		viewPager = (ViewPager) findViewById(R.id.viewProductList);

		textPageControl = (TextView) findViewById(R.id.textPageControl);
		textPageControl.setVisibility(View.GONE);
		pageControl = (LinearLayout) findViewById(R.id.pageControl);
		// The listener reads mIndicator, which initViewPager assigns. Page changes come only after
		// the adapter is set, so it is assigned by then.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {
				// pageNum follows every page change.
				pageNum = position;
				textPageControl.setText((pageNum + 1) + "/" + pageCount);
				mIndicator.setCurrentItem(pageNum);

			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}

		});

		// Each start shows the first page.
		pageNum = 0;

		String productId = getIntent().getStringExtra("productId");
		DataLog.debug("productId:" + productId);
		// A non-empty productId extra means the activity was started from a push, and the message
		// screen opens at once. In that case the pages are not built here but by onRestart or a
		// REQ_CODE_SUBC_ADD_OK result.
		if (productId != null && productId.length() > 0) {
			doAgooIntent();
		} else {
			initViewPager();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		DataLog.debug("OnNewIntent进来了");
		// Stores the new intent so that doAgooIntent, which reads getIntent, sees the new extras
		// instead of those from the first launch.
		setIntent(intent);// 必须要调用这句
		mainHandler.post(new Runnable() {
			@Override
			public void run() {

				doAgooIntent();
			}
		});

	}

	/**
	 * Any extras bundle at all, not only a productId, opens the message screen. An intent without
	 * extras does nothing.
	 */
	public void doAgooIntent() {

		Intent proIntent = getIntent();
		Bundle bundle = proIntent.getExtras();

		DataLog.debug("do agoo intent:  " + bundle);
		if (bundle != null) {
			toMessageActivity();
		}

	}

	/**
	 * Sets the analytics token and channel before opening the message list.
	 */
	public void toMessageActivity() {
		DplusConfig.setToken(this, "YOUR_DPLUS_TOKEN");
		DplusConfig.setChannel("official");
		Intent intent = new Intent(this, MessageActivity.class);

		startDataActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

	}

	/**
	 * Written on the mainHandler side and polled by the worker in onSelectedProduct. volatile
	 * makes the worker see the write without other locking.
	 */
	volatile boolean cookieToken = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		DataLog.info("main group:" + "onKeyDown: keyCode:" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DataLog.info("main group:" + "onKeyDown:KEYCODE_BACK");
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Time of the last back press that showed the exit toast. 0 means no press yet, so the first
	 * press always shows the toast.
	 */
	long exitTime = 0;

	// 连续两次按返回按钮退出
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		DataLog.debug("4----" + event.getKeyCode() + "-----" + event.getAction());

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a press at 10000 ms and another at 11500 ms exits. A second press at 12500
			// ms instead shows the toast again and resets the window to 12500.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.exit_info_message),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				UserManager um = new UserManager();
				// The stored user, if one is still current, is removed on exit unless the
				// password is to be kept. After that the status is cleared and the process is
				// killed.
				if (!StatusManager.needSavePass && StatusManager.current_user != null) {
					um.deleteUser(StatusManager.current_user);
				}

				// Status is cleared only after the user record was read from it above. finish, the
				// process-kill hook and System.exit then run in that order.
				StatusManager.destory();
				finish();
				Dplus.onKillProcess();
				System.exit(0);
				return true;
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Group, item and order ids are all 0, so the refresh item is the one with id 0. The list
		// is fetched on subHandler and the pages are rebuilt on the main thread only when the
		// fetch returns true.
		case MENU_REFRESH_ID:
			MobclickAgent.onEvent(Director.getApplicationContext(), "refresh_product");
			// The manager is final so the worker runnable can use it. Its IOException is sent to
			// the main handler as MSG_EXCEPTION.
			final NetManager netManager = new NetManager();
			subHandler.post(new Runnable() {
				public void run() {
					try {
						if (netManager.getProductList()) {
							mainHandler.post(new Runnable() {
								public void run() {
									initViewPager();
								}
							});
						}
					} catch (IOException e) {
						sendMainHandlerMessage(MSG_EXCEPTION, e);
						e.printStackTrace();
					}
				}

			});
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * 初始化主界面数据
	 */
	public void initViewPager() {

		// A fresh list of grids and a new adapter are made on each call. Old grids are dropped,
		// not reused.
		gridViewArray = new ArrayList<GridView>();

		// Returns a new list for this call, which is then changed by adding the add entry.
		apps = productManager.getProduct(0);// 查询本地是否有产品信息

		// The add entry has empty title and login URL, productId "-1" and rowId -1. The adapter
		// and the click handler test rowId -1 to treat it apart.
		Product app = new Product();
		app.setTitle("");
		app.setLoginUrl("");
		app.setProductId("-1");
		app.setRowId(-1);
		apps.add(app);
		// Example: 7 entries give 7/6+1 = 2 pages. 6 entries give 2 at first, but 6%6 is 0, so 1.
		// An empty store still yields 1 entry and so 1 page.
		pageCount = apps.size() / APP_PAGE_SIZE + 1; // 根据list的数量自动生成多个gridview
		pageNum = 0;

		if (apps.size() % APP_PAGE_SIZE == 0)
			pageCount = apps.size() / APP_PAGE_SIZE;
		DataLog.debug("pageCount:" + pageCount);

		for (int i = 0; i < pageCount; i++) {
			GridView appGridView = new GridView(this);
			appGridView.setSelector(R.color.transparent);
			// Each adapter copies only its own slice of apps, so the item positions in one grid
			// start from 0.
			appGridView.setAdapter(new GridViewAdapter(this, apps, i));
			appGridView.setNumColumns(APP_NUM_Columns);
			appGridView.setHorizontalSpacing(30);
			appGridView.setVerticalSpacing(30);
			appGridView.setGravity(Gravity.CENTER);

			// The product comes from the grid's own adapter, so the position needs no page offset.
			appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Product currInfo = (Product) parent.getAdapter().getItem(position);
					DataLog.debug("currInfo" + currInfo);
					// A rowId of -1 marks the add entry. It starts the subscription screen with
					// REQ_CODE_SUBC_ADD, and the same screen is opened by the add button.
					if (currInfo.getRowId() != -1) {
						onSelectedProduct(currInfo, NewMainActivity.this);
					} else {
						MobclickAgent.onEvent(Director.getApplicationContext(), "subscribe_product");
						startActivityForResult(new Intent(NewMainActivity.this, ProductSubscription.class),
								Director.REQ_CODE_SUBC_ADD);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				}
			});

			gridViewArray.add(appGridView);
		}

		// The label shows "1/N" after each rebuild even though it is hidden in initViews.
		textPageControl.setText((pageNum + 1) + "/" + pageCount);
		pageAdapter = new ViewPagerAdapter(this, gridViewArray);
		viewPager.setAdapter(pageAdapter);

		// The indicator is bound again to the pager after each rebuild so its icon count matches
		// the new adapter.
		mIndicator = (IconPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(viewPager);
		mIndicator.setCurrentItem(pageNum);
		mIndicator.invalidate();

		viewPager.setCurrentItem(pageNum);
		viewPager.invalidate();
	}

	IconPageIndicator mIndicator;

	/**
	 * 当选择一个产品
	 * 
	 * @param currInfo
	 */
	public void onSelectedProduct(final Product currInfo, final Context ctx) {

		// A new dialog is made per selection with the given context. It replaces the field so the
		// worker callbacks dismiss this one.
		loadingDialog = new LoadingDialog(ctx);
		// Set before branching, because the no-sub-site login path reads the product id back from
		// here.
		StatusManager.current_product = currInfo;

		DataLog.debug("current_product id " + currInfo.getProductId());
		trackProductClick(currInfo.getProductId());

		// productId must not be null, because equals is called on it here and in trackProductClick.
		// The add entry's "-1" matches no branch of trackProductClick.
		if (currInfo.getProductId().equals("cnzztools")) {

			Intent intent = new Intent(this, WhoisHomeActivity.class);
			startDataActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

			Dplus.track("点击搜索文档", null);
		} else if (currInfo.getProductId().equals("cnzzdplus")) {

			DataLog.debug("--- " + currInfo.getProductId());

			// The stored token is read with "" as default. An empty token opens the login screen
			// with show set to "1", and a null or non-empty token opens the product list.
			com.talrezo.alifenxi.StatusManager.current_user.setToken(PreferenceManager.readSharedPreferences(
					com.talrezo.alifenxi.StatusManager.preference_token, ""));

			if (com.talrezo.alifenxi.StatusManager.current_user.getToken() != null
					&& com.talrezo.alifenxi.StatusManager.current_user.getToken().length() == 0) {
				Intent intent = new Intent(this, DplusLoginActivity.class);
				intent.putExtra("show", "1");
				startDataActivity(intent);
			} else {
				Intent intent = new Intent(this, DplusProductListActivity.class);
				startDataActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		} else if ("y".equals(currInfo.getLoginFlag())) {//判断是否需要登陆
			// Product login path: the network state is checked, then the default user is checked
			// on the worker, and the result code picks what follows.
			final UserManager userManager = new UserManager();
			//显示进度框
			loadingDialog.show(R.string.sub_site_list_message);
			//handler队列上执行
			subHandler.post(new Runnable() {
				public void run() {
					//检测网络状态
					if (DataNetUtils.getNetworkState(ctx) == 0) {
						//等待框消失
						loadingDialog.dissmis();
						//toast提示
						toast(R.string.check_no_net_message);
						return;
					}
					//checkDefaultUser 是产品登陆
					int checkDefaultUserCode = 0;
					try {
						// An IOException here ends the worker after the dialog is dismissed, and
						// the error is passed on as MSG_EXCEPTION.
						checkDefaultUserCode = userManager.checkDefaultUser(currInfo, NewMainActivity.this);
					} catch (IOException e) {
						loadingDialog.dissmis();
						sendMainHandlerMessage(MSG_EXCEPTION, e);
						e.printStackTrace();
						return;
					}
					// Result codes: RESULT_SUCCESS is a successful product login,
					// RESULT_TOKEN_GET_FAILED shows a timeout dialog leading to LoginActivity,
					// RESULT_NO_USER opens LoginActivity directly, and any other code shows the
					// no-network toast.
					switch (checkDefaultUserCode) {
					case DataResult.RESULT_SUCCESS://产品登陆成功以后
						//设置token
						cookieToken = false;
						mainHandler.post(new Runnable() {
							public void run() {
								cookieToken = false;
								NetManager.setToken(currInfo);
								cookieToken = true;
							}
						});
						//等待token设置完成,带有try的sleep
						while (!cookieToken) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						//统计
						trackLoginSuccess(currInfo);
						final NetManager netManager = new NetManager();
						final SiteManager siteManager = new SiteManager();
						try {
							// With subFlag "n" a single site is built from the current user and
							// saved, and its categories are fetched by appkey. Any other value
							// fetches the site list for the product.
							if ("n".equals(currInfo.getSubFlag())) {//判断有没有子站
								Site site = new Site();
								site.setAppkey(StatusManager.current_user.getUsername());
								site.setTitle(StatusManager.current_user.getSiteName());
								site.setProductId(StatusManager.current_product.getProductId());
								StatusManager.current_site = site;
								siteManager.addOneSite(StatusManager.current_site);
								netManager.getCategory(StatusManager.current_site.getAppkey());
							} else {
								netManager.getSiteList(currInfo);//获取站点信息的接口
							}
						} catch (final IOException e) {
							loadingDialog.dissmis();
							sendMainHandlerMessage(MSG_EXCEPTION, e);
							e.printStackTrace();
							return;
						}
						// The bind result is only logged. A false result does not stop the
						// navigation below.
						boolean bound = AgooManager.bindUser(StatusManager.current_user);//标签产品推送
						DataLog.debug("bindUser " + bound);

						// The next screen is chosen again by subFlag: "n" opens the site info
						// directly, anything else opens the site list with the product as
						// "sourceInfo".
						mainHandler.post(new Runnable() {
							public void run() {
								try {
									// Waits 500 ms before dismissing the dialog and opening the
									// next screen.
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								loadingDialog.dissmis();
								Intent intent = null;
								if ("n".equals(currInfo.getSubFlag())) {
									intent = new Intent(NewMainActivity.this, SubSiteInfoActivity.class);
								} else {
									intent = new Intent(NewMainActivity.this, SubSiteListActivity.class);
									intent.putExtra("sourceInfo", currInfo);
								}
								startDataActivity(intent);
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							}
						});
						break;
					case DataResult.RESULT_TOKEN_GET_FAILED:
						MobclickAgent.onEvent(Director.getApplicationContext(), "auto_login_failure");
						// After a 1000 ms wait the dialog is replaced by a timeout alert. Only its
						// positive button leads to LoginActivity.
						mainHandler.post(new Runnable() {
							public void run() {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								loadingDialog.dissmis();
								AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
								builder.setMessage(R.string.login_warning_timeout_message);
								builder.setTitle(R.string.login_btn_message);
								builder.setPositiveButton(R.string.login_btn_message,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();

												Intent intent = new Intent(NewMainActivity.this, LoginActivity.class);
												startDataActivity(intent);
											}
										});
								builder.create().show();
							}
						});
						break;
					case DataResult.RESULT_NO_USER:
						mainHandler.post(new Runnable() {
							public void run() {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								loadingDialog.dissmis();
								Intent intent = new Intent(NewMainActivity.this, LoginActivity.class);
								startDataActivity(intent);
							}
						});
						break;
					default:
						// Covers every code other than the three above. No screen is opened.
						loadingDialog.dissmis();
						toast(R.string.check_no_net_message);
						break;
					}

				}
			});

			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else if ("y".equals(currInfo.getSubFlag())) {
			DataLog.debug("HAS_SUB: ");
			loadingDialog.show(R.string.sub_site_list_message);
			subHandler.post(new Runnable() {
				public void run() {
					if (DataNetUtils.getNetworkState(ctx) == 0) {
						loadingDialog.dissmis();
						toast(R.string.check_no_net_message);

						return;
					}
					final NetManager netManager = new NetManager();
					try {
						netManager.getSiteList(currInfo);
					} catch (final IOException e) {
						loadingDialog.dissmis();
						sendMainHandlerMessage(MSG_EXCEPTION, e);
						e.printStackTrace();
						return;
					}
					mainHandler.post(new Runnable() {
						public void run() {
							loadingDialog.dissmis();
							Intent intent = new Intent(NewMainActivity.this, SubSiteListActivity.class);
							intent.putExtra("sourceInfo", currInfo);
							startDataActivity(intent);
						}
					});
				}
			});
		} else {
			DataLog.debug("No_SUB: ");
			loadingDialog.show(R.string.sub_site_list_message);
			subHandler.post(new Runnable() {
				public void run() {
					if (DataNetUtils.getNetworkState(ctx) == 0) {
						loadingDialog.dissmis();
						toast(R.string.check_no_net_message);
						return;
					}
					final NetManager netManager = new NetManager();
					try {
						netManager.getSiteList(currInfo);
					} catch (final IOException e) {
						loadingDialog.dissmis();
						sendMainHandlerMessage(MSG_EXCEPTION, e);
						e.printStackTrace();
						return;
					}
					mainHandler.post(new Runnable() {
						public void run() {
							loadingDialog.dissmis();

							Intent intent = new Intent(NewMainActivity.this, SubSiteInfoActivity.class);
							intent.putExtra("sourceInfo", currInfo);
							startDataActivity(intent);

						}
					});
				}
			});
		}
		DataLog.debug("ProductTitle: " + currInfo.getTitle());
		DataLog.debug("ProductId: " + currInfo.getProductId());
	}

	/**
	 * ------------------统计-------------------
	 */
	private void trackLoginSuccess(Product currInfo) {

		MobclickAgent.onEvent(Director.getApplicationContext(), "auto_login_success");

		if (currInfo.getLoginType().equals("1")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success_qj");
			Dplus.registerSuperProperty("模板类型", "我的账单");

		} else if (currInfo.getLoginType().equals("4")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success_gg");
			@SuppressWarnings("unused")
			String path = StatusManager.current_user.getExtra() == null ? "" : StatusManager.current_user.getExtra();
			Dplus.registerSuperProperty("模板类型", "旅行日志");

		} else if (currInfo.getLoginType().equals("3")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success_pw");
			Dplus.registerSuperProperty("模板类型", "随手记");
		} else {
			MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success_zz");
			Dplus.registerSuperProperty("模板类型", "备忘录");

		}
		Dplus.track("成功创建笔记", null);

	}

	/**
	 * 产品点击统计
	 * 
	 * @param productId
	 */
	private void trackProductClick(String productId) {
		if (productId.equals("1")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), "click_product_quanjing");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("模板类型", "我的账单");
			Dplus.track("选择模板", map);
		} else if (productId.equals("2")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), "click_product_zhanzhang");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("模板类型", "备忘录");
			Dplus.track("选择模板", map);
		} else if (productId.equals("cnzzckmm")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), "click_product_scan");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("模板类型", "随手记");
			Dplus.track("选择模板", map);
		} else if (productId.equals("cnzznews")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), "click_product_news");

		} else if (productId.equals("cnzzdata")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), "click_product_data");
		} else if (productId.equals("cnzzadm") || productId.equals("cnzztools")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), "click_product_adm");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("模板类型", "旅行日志");
			Dplus.track("选择模板", map);
		} else if (productId.equals("cnzzdplus")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), "cnzzdplus");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("模板类型", "便签");
			Dplus.track("选择模板", map);
		}
	}

	/**
	 * GridView数据适配器
	 * 
	 */
	class GridViewAdapter extends BaseAdapter {
		private Context mContext;
		private List<Product> mList;

		public GridViewAdapter(Context context, List<Product> products, int page) {
			mContext = context;
			mList = new ArrayList<Product>();

			// Example: page 1 gives begin 6 and end 12. With 8 entries it takes items 6 and 7. The
			// size check stops a short last page from going past the end.
			int begin = page * APP_PAGE_SIZE;
			int end = begin + APP_PAGE_SIZE;
			for (int i = begin; i < products.size() && i < end; i++) {
				mList.add(products.get(i));
			}
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their holder in the view tag, so findViewById runs only when a
			// row is first inflated.
			ViewHolder mHolder = null;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.product_item_new, parent, false);
				mHolder.logo = (ImageView) convertView.findViewById(R.id.imgProductIcon);
				mHolder.title = (TextView) convertView.findViewById(R.id.textProductName);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			final Product info = (Product) getItem(position);
			DataLog.debug("+++");

			if (info != null) {
				// The default icon is set first so a recycled row does not show the previous
				// product's logo while this one loads.
				mHolder.logo.setImageResource(R.drawable.default_icon);
				// The rowId is the lookup key the loader passes back to onImageLoad, which finds
				// this view with findViewWithTag.
				mHolder.logo.setTag(info.getRowId());
				mHolder.title.setText(String.valueOf(info.getTitle()));
				mHolder.title.setVisibility(View.VISIBLE);
				if (info.getRowId() != -1) {
					// Lookup order: cache file named from the URL, then a local file path, then a
					// download. Only the download is asynchronous.
					if (!setBitmap(info.getLogoUrl(), mHolder.logo)) {
						// Every "/pic/" in the URL is removed to form a local path. For example
						// "/pic/a.png" becomes "a.png", which is resolved against the process
						// working directory.
						String localPath = info.getLogoUrl().replace("/pic/", "");
						DataLog.debug(localPath);
						File f = new File(localPath);

						if (f.exists()) {
							Bitmap bm = BitmapFactory.decodeFile(localPath);
							mHolder.logo.setImageBitmap(bm);
						} else {
							// The result arrives through the listener, keyed by the same rowId as
							// the tag set above.
							syncImageLoader.downImage(info.getRowId(), info.getLogoUrl());
						}
					}
				} else {
					// 末尾的“添加产品”项
					mHolder.logo.setImageResource(R.drawable.add_pro);
					// INVISIBLE, not GONE, so the add entry keeps the same cell layout as the
					// product entries.
					mHolder.title.setVisibility(View.INVISIBLE);
				}
				DataLog.debug("_____________" + mHolder.logo.getWidth());
			}
			return convertView;
		}

	}

	/**
	 * Receives the rowId tag and a Uri for the loaded image, and sets it on the matching logo if
	 * that view is still attached to a grid.
	 */
	private SyncImageLoader.OnImageLoadListener listener = new SyncImageLoader.OnImageLoadListener() {
		@Override
		public void onImageLoad(Integer tag, Object object) {
			Uri uri = (Uri) object;

			// Every page's grid is searched: the pager also lays out and loads the pages beside
			// the current one.
			View view = null;
			for (int i = 0; i < gridViewArray.size() && view == null; i++) {
				view = gridViewArray.get(i).findViewWithTag(tag);
			}

			// If no grid holds the tag, view stays null and the null check below skips the update.
			ImageView logo = (ImageView) view;

			if (logo != null && uri != null) {
				logo.setImageURI(uri);
			}
		}

		@Override
		public void onError(Integer t) {
		}

	};

	/**
	 * Caches the two child views of one grid cell.
	 */
	public final class ViewHolder {
		public ImageView logo;
		public TextView title;
	}

	/**
	 * Returns true only when a cached file for this URL exists and has been decoded into the view.
	 * Otherwise it returns false and leaves the view unchanged.
	 */
	public boolean setBitmap(String url, ImageView view) {

		boolean success = false;
		String pathname = getCacheDir().getPath();
		// url must contain a "." because the extension is taken from its last one. The cache file
		// name is the MD5 of the whole URL plus that extension, e.g. "<md5>.png" for a URL ending
		// in ".png".
		String ext = url.substring(url.lastIndexOf("."));
		String fileName = DataMD5.getMD5(url) + ext;

		File f = new File(pathname, fileName);

		if (f.exists()) {
			Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
			view.setImageBitmap(bm);
			success = true;
		}
		return success;

	}

	/**
	 * Each page is the GridView itself: instantiateItem adds it to the pager and returns it as the
	 * key, which isViewFromObject compares by identity.
	 */
	class ViewPagerAdapter extends PagerAdapter implements IconPagerAdapter {
		private List<GridView> array;
		private int[] pageIcons;

		public ViewPagerAdapter(Context mContext, List<GridView> array) {
			this.array = array;
			// The icon array is sized once here, so getIconResId is valid only for indexes below
			// the page count at construction.
			pageIcons = new int[array.size()];
			Arrays.fill(pageIcons, R.drawable.perm_group_page);
		}

		public void setArray(List<GridView> array) {
			this.array = array;
		}

		@Override
		public int getCount() {
			return array.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(array.get(position));
			return array.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * Every page uses the same indicator icon.
		 */
		public int getIconResId(int index) {
			return pageIcons[index];
		}

	}
}
