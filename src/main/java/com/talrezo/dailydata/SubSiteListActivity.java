/*
 * Shows the sites of the product held in StatusManager.current_product, with a search box and four
 * sort buttons. Static StatusManager fields (current_product, curent_status, searchSite,
 * current_site, current_user) decide which of two areas is visible: the list with its sort bar, or
 * the empty area with a message. Searching and sorting both go through searchSite, which asks
 * SiteManager for sites and swaps the adapter's data. Tapping an open site stores it as
 * current_site, fetches its categories on subHandler, and then opens SubSiteInfoActivity from
 * mainHandler.
 */
package com.talrezo.dailydata;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.entity.Site;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.SiteManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataNetUtils;
import com.talrezo.dailydata.view.LoadingDialog;
import com.talrezo.sdk.dplus.Dplus;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

public class SubSiteListActivity extends BaseActivity {

	private ImageView topLeftBack;
	private ImageView topRightSearch;
	/**
	 * Copy of StatusManager.current_product, refreshed in onResume; a login type of "4" hides the
	 * sort bar and the stats in each row.
	 */
	private Product currInfo;
	private EditText topSearchEditText;
	private View topSearchView;
	private Button searchCancleButton;
	private LinearLayout opLayout;
	private LinearLayout listLayout;
	private LinearLayout emptyLayout;
	private TextView textInfo;
	private Context ctx;
	private View topView;
	private TextView topTextTitle;
	/**
	 * Position of the last tapped row, read later by the posted Runnable to fill "catePos".
	 */
	private int currIndex = 0;
	private ListView siteList;
	private SiteListAdapter adapter;
	private Button siteOrderByAppkey;
	private Button siteOrderByPv;
	private Button siteOrderByUv;
	private Button siteOrderByIp;
	private InputMethodManager imm;
	private SiteManager siteManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DataLog.debug("site activity onCreate.... ");
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.sub_site_list_activity);
		// Must be set before initView, which reads the title and login type from it and builds the
		// adapter.
		currInfo = StatusManager.current_product;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initView();
		loadingDialog = new LoadingDialog(this);
		isLoad = true;
		// Clears any earlier search term, so the sort buttons first query without a filter.
		StatusManager.searchSite = "";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a BACK key-down is intercepted; it hides the keyboard and finishes, but still
		// returns false because handled is never set to true on that path.
		boolean handled = false;
		DataLog.debug("subsite onKeyDown keyCode:" + keyCode);
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			imm.hideSoftInputFromWindow(topSearchEditText.getWindowToken(), 0);
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		DataLog.debug("onKeyUp keyCode:" + keyCode);
		return super.onKeyUp(keyCode, event);
	}

	boolean isLoad = false;

	private void initView() {

		listLayout = (LinearLayout) findViewById(R.id.site_content);
		emptyLayout = (LinearLayout) findViewById(R.id.stie_empty_content);
		opLayout = (LinearLayout) findViewById(R.id.site_operate);

		// top
		topView = findViewById(R.id.topView);
		topTextTitle = (TextView) topView.findViewById(R.id.topTextTitle);
		topTextTitle.setText(currInfo.getTitle());

		siteOrderByAppkey = (Button) findViewById(R.id.site_op_time);
		siteOrderByPv = (Button) findViewById(R.id.site_op_pv);
		siteOrderByUv = (Button) findViewById(R.id.site_op_uv);
		siteOrderByIp = (Button) findViewById(R.id.site_op_ip);
		// Each sort button highlights itself, resets the other three through selectButton, and
		// reruns the stored search term with its own order clause, which goes verbatim to
		// SiteManager.getSites.
		siteOrderByAppkey.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectButton(siteOrderByAppkey, true);
				selectButton(siteOrderByPv, false);
				selectButton(siteOrderByUv, false);
				selectButton(siteOrderByIp, false);
				searchSite(StatusManager.searchSite, "appkey desc");
			}
		});
		siteOrderByPv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectButton(siteOrderByAppkey, false);
				selectButton(siteOrderByPv, true);
				selectButton(siteOrderByUv, false);
				selectButton(siteOrderByIp, false);
				searchSite(StatusManager.searchSite, "pv desc");
			}
		});
		siteOrderByUv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectButton(siteOrderByAppkey, false);
				selectButton(siteOrderByPv, false);
				selectButton(siteOrderByUv, true);
				selectButton(siteOrderByIp, false);
				searchSite(StatusManager.searchSite, "uv desc");
			}
		});
		siteOrderByIp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectButton(siteOrderByAppkey, false);
				selectButton(siteOrderByPv, false);
				selectButton(siteOrderByUv, false);
				selectButton(siteOrderByIp, true);
				searchSite(StatusManager.searchSite, "ip desc");
			}
		});

		textInfo = (TextView) findViewById(R.id.site_empty_info);

		topRightSearch = (ImageView) findViewById(R.id.topRightImageSearch);
		topRightSearch.setVisibility(View.VISIBLE);
		// Entering search mode hides the title bar and shows the empty area with blank text, so
		// the old list stays hidden while typing; toggleSoftInput opens the keyboard.
		topRightSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				topLeftBack.setVisibility(View.INVISIBLE);
				topTextTitle.setVisibility(View.INVISIBLE);
				topRightSearch.setVisibility(View.INVISIBLE);
				topSearchView.setVisibility(View.VISIBLE);
				topSearchEditText.setText("");
				topSearchEditText.requestFocus();

				listLayout.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				opLayout.setVisibility(View.GONE);
				textInfo.setText("");
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		topSearchView = findViewById(R.id.topSearchView);
		searchCancleButton = (Button) findViewById(R.id.topSearchViewCancle);
		searchCancleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel restores the list, or the no-site or old-user message, without querying
				// again, and StatusManager.searchSite keeps its last value.
				topLeftBack.setVisibility(View.VISIBLE);
				topTextTitle.setVisibility(View.VISIBLE);
				topRightSearch.setVisibility(View.VISIBLE);
				topSearchView.setVisibility(View.GONE);
				if (StatusManager.curent_status == StatusManager.STATUS_NO_SITE || StatusManager.curent_status == StatusManager.STATUS_OLD_USER) {
					textInfo.setText(StatusManager.curent_status == StatusManager.STATUS_NO_SITE ? R.string.site_nosite : R.string.site_olduser);
					imm.hideSoftInputFromWindow(topSearchEditText.getWindowToken(), 0);
					return;
				}

				listLayout.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				if (currInfo.getLoginType().equals("4"))
					opLayout.setVisibility(View.GONE);
				else
					opLayout.setVisibility(View.VISIBLE);

				imm.hideSoftInputFromWindow(topSearchEditText.getWindowToken(),
						0);
			}
		});
		topSearchEditText = (EditText) findViewById(R.id.topSearchEditText);
		topSearchEditText.setVisibility(View.VISIBLE);
		topSearchEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Several action ids are accepted so that any IME enter, search or next
						// key commits the search; IME_NULL is the id reported for a plain enter
						// key.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_NULL
								|| actionId == EditorInfo.IME_ACTION_PREVIOUS
								|| actionId == EditorInfo.IME_ACTION_NEXT) {
							topLeftBack.setVisibility(View.VISIBLE);
							topTextTitle.setVisibility(View.VISIBLE);
							topRightSearch.setVisibility(View.VISIBLE);
							topSearchView.setVisibility(View.GONE);
							imm.hideSoftInputFromWindow(
									topSearchEditText.getWindowToken(), 0);
							// Saved in StatusManager.searchSite so later sort taps reuse the same
							// term; a committed search always sorts by "pv desc".
							StatusManager.searchSite = topSearchEditText
									.getText().toString();
							searchSite(StatusManager.searchSite, "pv desc");
							MobclickAgent.onEvent(Director
									.getApplicationContext(), "search_site");
						}
						// Returning false leaves the editor to its default handling after the
						// search has run.
						return false;
					}
				});
		// Hides the keyboard whenever the search field loses focus.
		topSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					imm.hideSoftInputFromWindow(topSearchEditText
							.getWindowToken(), 0);
			}
		});

		siteList = (ListView) findViewById(R.id.sub_site_list);
		siteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored before the asynchronous work starts, because the Runnable on mainHandler
				// reads currIndex when building the Intent.
				currIndex = position;
				final Site currSite = (Site) adapter.getItem(position);
				// Clears the search term, so the next sort tap on return lists every site.
				StatusManager.searchSite = "";
				Dplus.track("浏览笔记", null);
				imm.hideSoftInputFromWindow(topSearchEditText.getWindowToken(),
						0);
				// With no current user, the row is not opened; a timeout message is shown and the
				// screen closes.
				if (StatusManager.current_user == null) {
					toast(R.string.login_warning_timeout_message);
					finish();
				} else {
					// Statuses 2 and 1 are the rows the adapter draws grayed without an arrow;
					// tapping them does nothing.
					if (currSite.getStatus() == 2 || currSite.getStatus() == 1) {
						return;
					}
					// A network state of 0 is treated as having no connection.
					if (DataNetUtils.getNetworkState(SubSiteListActivity.this) == 0) {
						toast(R.string.check_no_net_message);
					} else {
						// Set before posting, since the background Runnable reads
						// StatusManager.current_site to get the appkey.
						StatusManager.current_site = currSite;
						loadingDialog.show(R.string.sub_site_info_message);
						// The category fetch runs on subHandler. On IOException the dialog is
						// closed, the error goes out as MSG_EXCEPTION, and no screen is opened.
						subHandler.post(new Runnable() {

							@Override
							public void run() {
								// 每次重新加载最新数据用
								NetManager netManager = new NetManager();
								try {
									netManager.getCategory(StatusManager.current_site.getAppkey());
								} catch (IOException e) {
									loadingDialog.dissmis();
									sendMainHandlerMessage(MSG_EXCEPTION,
											e);
									e.printStackTrace();
									return;
								}
								// Once the categories have loaded, the dialog and the new screen
								// are handled on the main handler.
								mainHandler.post(new Runnable() {

									@Override
									public void run() {
										try {
											Thread.sleep(500);
										} catch (InterruptedException e1) {
											e1.printStackTrace();
										}
										loadingDialog.dissmis();
										Intent intent = new Intent(SubSiteListActivity.this,
												SubSiteInfoActivity.class);
										// With login flag "n" the tapped row index goes to the
										// next screen as "catePos"; for any other flag it is 0.
										if (StatusManager.current_product.getLoginFlag().equals(
												"n")) {
											intent.putExtra("catePos", currIndex);
											// 日常大盘
											MobclickAgent
													.onEvent(
															Director.getApplicationContext(),
															"view_dapan");
										} else {
											intent.putExtra("catePos", 0);
											MobclickAgent
													.onEvent(
															Director.getApplicationContext(),
															"view_report");
										}

										startDataActivity(intent);
										overridePendingTransition(R.anim.push_left_in,
												R.anim.push_left_out);
									}
								});
							}
						});

					}
				}
			}
		});
		topLeftBack = (ImageView) topView.findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(topSearchEditText.getWindowToken(),
						0);
				finish();
			}
		});

		// The larger back area finishes without hiding the keyboard itself; onPause hides it
		// during the close.
		findViewById(R.id.topLeftBackView).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// siteManager must exist before the adapter is built, because the SiteListAdapter
		// constructor calls siteManager.getSites.
		siteManager = new SiteManager();
		adapter = new SiteListAdapter(this);
		// Login flag "n" always shows the list, with no search icon and no sort bar. Other flags
		// show a message for the no-site or old-user status, and otherwise the list, with the sort
		// bar unless login type is "4". The adapter is only attached when the list is shown.
		if (StatusManager.current_product.getLoginFlag().equals(
				"n")) {
			topRightSearch.setVisibility(View.GONE);
			opLayout.setVisibility(View.GONE);
			listLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			siteList.setAdapter(adapter);
		} else {
			if (StatusManager.curent_status == StatusManager.STATUS_NO_SITE) {
				listLayout.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				opLayout.setVisibility(View.GONE);
				textInfo.setText(R.string.site_nosite);
			} else if (StatusManager.curent_status == StatusManager.STATUS_OLD_USER) {
				listLayout.setVisibility(View.GONE);
				opLayout.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				textInfo.setText(R.string.site_olduser);
			} else {
				if (currInfo.getLoginType().equals("4"))
					opLayout.setVisibility(View.GONE);
				else
					opLayout.setVisibility(View.VISIBLE);
				listLayout.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				siteList.setAdapter(adapter);
			}
		}
	}

	/**
	 * Queries SiteManager for the current product with the given term and order clause; null
	 * becomes an empty term. For example, tapping UV after searching "abc" calls
	 * getSites(productId, "abc", "uv desc"). A null or empty result shows the no-match message and
	 * hides the sort bar.
	 */
	public void searchSite(String info, String order) {
		if (info == null)
			info = "";
		ArrayList<Site> list = siteManager.getSites(StatusManager.current_product.getProductId(),
				info, order);
		if (list == null || list.size() == 0) {
			listLayout.setVisibility(View.GONE);
			opLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			textInfo.setText(R.string.site_nomatch);
		} else {
			listLayout.setVisibility(View.VISIBLE);
			if (currInfo.getLoginType().equals("4"))
				opLayout.setVisibility(View.GONE);
			else
				opLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			adapter.setListData(list);
			// Setting the adapter again makes the ListView reload its count and rows from the new
			// list.
			siteList.setAdapter(adapter);
		}
	}

	@Override
	public void onResume() {
		DataLog.debug("site activity onresume.... ");
		super.onResume();

		// The product is reread because StatusManager.current_product is static and may have
		// changed while away; only the title is refreshed, not the list or layout.
		currInfo = StatusManager.current_product;
		topTextTitle.setText(currInfo.getTitle());
	}

	@Override
	public void onPause() {
		super.onPause();
		imm.hideSoftInputFromWindow(topSearchEditText.getWindowToken(), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Draws a sort button as selected (selected tab background, window_top text colour) or normal
	 * (normal background, gray text).
	 */
	private void selectButton(Button btn, boolean selected) {
		if (selected) {
			btn.setBackgroundResource(R.drawable.tab_login_selected);
			btn.setTextColor(ctx.getResources().getColor(R.color.window_top));
		} else {
			btn.setBackgroundResource(R.drawable.tab_login_normal);
			btn.setTextColor(ctx.getResources().getColor(R.color.gray));
		}
	}

	/**
	 * Loads its first data in the constructor with a null search term and "pv desc"; searchSite
	 * later replaces the list through setListData. getItemId always returns 0.
	 */
	class SiteListAdapter extends BaseAdapter {
		private Context ctx;
		private ArrayList<Site> list;

		public SiteListAdapter(Context ctx) {
			this.ctx = ctx;
			this.list = siteManager.getSites(currInfo.getProductId(),
					null, "pv desc");
		}

		public void setListData(ArrayList<Site> allData) {
			list = allData;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int i) {
			return list.get(i);
		}

		public long getItemId(int i) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewHolder holder;
			// A ViewHolder is built only when a row is newly inflated; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.sub_site_list_row,
						null);
				// The stats area is shown or hidden only at inflation. That is enough because
				// login type and login flag apply to the whole product, not to one row.
				if (currInfo.getLoginType().equals("4")
						|| StatusManager.current_product.getLoginFlag().equals(
								"n")) {
					(convertView.findViewById(R.id.info_layout))
							.setVisibility(View.GONE);
				} else {
					(convertView.findViewById(R.id.info_layout))
							.setVisibility(View.VISIBLE);
				}
				holder.title = (TextView) convertView
						.findViewById(R.id.item_title);
				holder.info = (TextView) convertView
						.findViewById(R.id.item_info);

				holder.pushIcon = (ImageView) convertView
						.findViewById(R.id.imageViewAlarm);
				holder.next = (ImageView) convertView
						.findViewById(R.id.imageViewNext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Site info = (Site) getItem(position);

			if (info != null) {
				String title = info.getTitle();
				// Seven spaces follow each number so that the three values in site_info stay
				// apart; for example, a pv of 120 becomes "120" followed by seven spaces.
				String padding = "       ";
				String sinfo = String.format(ctx
						.getString(R.string.site_info), info.getPv() + padding,
						info.getUv() + padding, info.getIp() + padding);
				// Statuses 2 and 1 get a suffix on the title, gray text, and no stats or arrow;
				// any other status shows the stats in black. Every branch sets each property,
				// because a recycled row may still hold the previous row's state.
				if (info.getStatus() == 2) {
					holder.title.setText(title + "(已冻结)");
					holder.title.setTextColor(Color.GRAY);
					holder.info.setVisibility(View.GONE);
					holder.next.setVisibility(View.GONE);
				} else if (info.getStatus() == 1) {
					holder.title.setText(title + "(已关闭)");
					holder.title.setTextColor(Color.GRAY);
					holder.info.setVisibility(View.GONE);
					holder.next.setVisibility(View.GONE);
				} else {
					holder.title.setText(title);
					holder.info.setText(sinfo);
					holder.info.setVisibility(View.VISIBLE);
					holder.title.setTextColor(Color.BLACK);
					holder.next.setVisibility(View.VISIBLE);
				}
				// The alarm icon shows only when pushFlag is 1.
				if (info.getPushFlag() == 1) {
					holder.pushIcon.setVisibility(View.VISIBLE);
				} else {
					holder.pushIcon.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so getView does not search for them again on recycled rows.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView info;
		public ImageView pushIcon;
		public ImageView next;
	}
}
