/*
 * Shows the detail of one bookmark: a list of rows fetched for a date range, and a spline chart
 * for the row the user picked. Constructing BookDetailAdapter starts the first list fetch on
 * subHandler. Its result is posted to mainHandler, which adds the list header, attaches the
 * adapter and calls updateCharData for the first row. Changing the range through the picker
 * (buttonSure) or the calendar screen (onRestart) calls updateData, which refetches the list and
 * then the chart. The date strings, isDate, chartype, sel_book and onelist are shared between UI
 * callbacks and the background runnables.
 */
package com.talrezo.alifenxi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrezo.dailydata.BaseActivity;
import com.talrezo.dailydata.R;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataTools;
import com.talrezo.dailydata.view.LoadingDialog;
import com.talrezo.dailydata.view.PickerView;
import com.demo.xclcharts.view.SplineChart03View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for a single bookmark; its fields hold the state that the click handlers change and the
 * background fetches read.
 */
public class DplusBookDetailActivity extends BaseActivity {

	private TextView topTextTitle;
	private ImageView topLeftBack;

	/**
	 * Filled from the "event_name" and "event_id" extras; the id is sent with every list and chart
	 * request.
	 */
	private String bookmark_name;
	private String bookmark_id;

	private ImageView imgSwitch;
	/**
	 * Chooses the chart granularity: true requests "day" points, false requests "hour" points;
	 * imgSwitch flips it.
	 */
	private boolean isDate = true;

	private ImageView imgconshow;
	private TextView txtchart;
	private SplineChart03View chart;

	private RelativeLayout layouttime;
	private PickerView time_pv;
	/**
	 * strTime is the range currently applied, while strTimetemp follows the picker until
	 * buttonSure compares the two; both start at the default seven-day label.
	 */
	private String strTime = "最近7天";
	private String strTimetemp = "最近7天";
	private TextView txtstartDate;
	private TextView txtstartMonth;
	private TextView txtendDate;
	private TextView txtendMonth;

	/**
	 * Range bounds as year-month-day joined with "-"; the background fetches read them, and
	 * onRestart splits values of the same shape.
	 */
	private String strStartDay = "";
	private String strEndDay = "";

	private ListView detail_list;
	private BookDetailAdapter adapter;
	private int chartype = 0; // 0:发生次数; 1:人数; 2:人均
	/**
	 * Index into adapter.list rather than a ListView position, because the header takes ListView
	 * position 0.
	 */
	private int sel_book = 0;
	/**
	 * Chart points for the selected row; updateCharData empties and refills it on subHandler, and
	 * the chart and type buttons read it on the main thread.
	 */
	ArrayList<FenxiEvent> onelist = new ArrayList<FenxiEvent>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_activity);
		Intent intent = getIntent();
		// Both extras must be supplied; with no extras at all getExtras returns null and startup
		// fails on the next line.
		Bundle bundle = intent.getExtras();
		bookmark_name = bundle.getString("event_name");
		bookmark_id = bundle.getString("event_id");
		// Runs after bookmark_id is set because initView builds the adapter, whose constructor
		// immediately starts a fetch that uses it.
		initView();
	}

	private void initView() {
		loadingDialog = new LoadingDialog(this);
		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
		topTextTitle.setText(bookmark_name);
		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
		imgSwitch = (ImageView) findViewById(R.id.imgtime);
		imgSwitch.setVisibility(View.VISIBLE);
		imgSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each branch swaps the icon, flips isDate and refetches the chart for the
				// selected row; the size check keeps get from running on an empty list before the
				// first load.
				if (isDate) {
					imgSwitch.setImageDrawable(getResources().getDrawable(
							R.drawable.event_time_hour));
					isDate = false;
					if (adapter.list.size()>0){
						FenxiEvent info = adapter.list.get(sel_book);
						updateCharData(info.getEnentKey());
					}
				} else {
					imgSwitch.setImageDrawable(getResources().getDrawable(
							R.drawable.event_time_date));
					isDate = true;
					if (adapter.list.size()>0){
						FenxiEvent info = adapter.list.get(sel_book);
						updateCharData(info.getEnentKey());
					}
				}
			}
		});
		imgconshow = (ImageView) findViewById(R.id.imgconshow);
		ImageView imgcon = (ImageView) findViewById(R.id.imgbookcon);
		imgcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (StatusManager.book_showtype.equals("pv_uv")) { // 勾选PV/UV时，查询框才生效
					// Shows or hides the type panel (count, people, average) and swaps the arrow
					// icon to match.
					RelativeLayout rela1 = (RelativeLayout) findViewById(R.id.layoutselect);
					if (rela1.getVisibility() == View.VISIBLE) {
						rela1.setVisibility(View.GONE);
						rela1.setClickable(false);
						imgconshow.setImageDrawable(getResources()
								.getDrawable(R.drawable.left_show));
					} else {
						rela1.setVisibility(View.VISIBLE);
						rela1.setClickable(true);
						imgconshow.setImageDrawable(getResources().getDrawable(
								R.drawable.left_hide));
					}
				}
			}
		});
		// 查询图表
		txtchart = (TextView) findViewById(R.id.txtchart);
		RelativeLayout line1 = (RelativeLayout) findViewById(R.id.layoutchar);
		chart = (SplineChart03View) findViewById(R.id.splineChart03View);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Forces the chart to the full screen width while keeping the height of its container.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				dm.widthPixels, line1.getLayoutParams().height);
		chart.setLayoutParams(layoutParams);
		line1.setBackgroundColor(Color.TRANSPARENT);
		// 图表不可点击
		chart.setClickable(false);
		line1.setClickable(false);
		line1.setFocusable(false);
		line1.setFocusableInTouchMode(false);
		chart.setFocusable(false);
		chart.setFocusableInTouchMode(false);

		// 标题区域时间切换
		layouttime = (RelativeLayout) findViewById(R.id.layouttime);
		time_pv = (PickerView) findViewById(R.id.time_pv);
		// These labels must match the string literals that buttonSure compares against, or a
		// choice falls through to the custom branch.
		List<String> data = new ArrayList<String>();
		data.add("今天");
		data.add("昨天");
		data.add("最近7天");
		data.add("最近30天");
		data.add("自定义");
		time_pv.setData(data);
		time_pv.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				// Only records the choice; nothing is applied until buttonSure.
				strTimetemp = text;
			}
		});

		// 获取日期
		txtstartDate = (TextView) findViewById(R.id.txtstartd_day);
		// Elements 0, 1 and 2 of the returned array are used as year, month and day; offset 6
		// paired with offset 0 gives the default seven-day range, counting both ends.
		String dateBegin[] = DataTools.getTimeArr(6);
		txtstartDate.setText(dateBegin[2] + "日");
		txtstartMonth = (TextView) findViewById(R.id.txtstartd_month);
		txtstartMonth.setText(dateBegin[1] + "月" + "\n" + dateBegin[0] + "年");

		txtendDate = (TextView) findViewById(R.id.txtend_day);
		txtendMonth = (TextView) findViewById(R.id.txtend_month);
		String dateEnd[] = DataTools.getTimeArr(0);
		txtendDate.setText(dateEnd[2] + "日");
		txtendMonth.setText(dateEnd[1] + "月" + "\n" + dateEnd[0] + "年");

		// Example: parts 2020, 05, 01 become the request string of the form year-month-day with
		// "-" between parts, the same shape onRestart later splits.
		strStartDay = dateBegin[0] + "-" + dateBegin[1] + "-" + dateBegin[2];
		strEndDay = dateEnd[0] + "-" + dateEnd[1] + "-" + dateEnd[2];

		// 书签列表
		detail_list = (ListView) findViewById(R.id.detaillistView);
		// The constructor starts the first network load, so the list fills without an explicit
		// updateData call.
		adapter = new BookDetailAdapter(this);
		detail_list.setVisibility(View.VISIBLE);
		detail_list.setDivider(null);
		detail_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 列表头不对应任何书签
				if (position < 1) {
					return;
				}
				// Example: tapping ListView position 3 selects adapter.list index 2.
				sel_book = position - 1;
				FenxiEvent info = adapter.list.get(position - 1);
				updateCharData(info.getEnentKey());
				// Redraws the rows so the newly selected one gets the highlight colour in getView.
				adapter.notifyDataSetChanged();
			}
		});
	}

	// 显示或隐藏时间选择框
	public void buttonStart(View v) {
		DataLog.debug("buttonStart");
		if (layouttime.getVisibility() == View.GONE) {
			layouttime.setVisibility(View.VISIBLE);
		} else {
			layouttime.setVisibility(View.GONE);
		}
	}

	// 查询框选项
	public void buttonpv(View v) {
		RelativeLayout rela1 = (RelativeLayout) findViewById(R.id.layoutselect);
		rela1.setVisibility(View.GONE);
		imgconshow.setImageDrawable(getResources().getDrawable(
				R.drawable.left_show));
		// Choosing the type already shown leaves the chart and label untouched.
		if (chartype != 0) {
			chartype = 0;
			chart.chartDataSet(onelist, chartype);
			txtchart.setText("发生次数");
		}
	}

	/**
	 * Switches the chart to type 1 (people) using the points already in onelist.
	 */
	public void buttonps(View v) {
		RelativeLayout rela1 = (RelativeLayout) findViewById(R.id.layoutselect);
		rela1.setVisibility(View.GONE);
		imgconshow.setImageDrawable(getResources().getDrawable(
				R.drawable.left_show));
		if (chartype != 1) {
			chartype = 1;
			chart.chartDataSet(onelist, chartype);
			txtchart.setText("人数");
		}
	}

	/**
	 * Switches the chart to type 2 (average per person) using the points already in onelist.
	 */
	public void buttonuv(View v) {
		RelativeLayout rela1 = (RelativeLayout) findViewById(R.id.layoutselect);
		rela1.setVisibility(View.GONE);
		imgconshow.setImageDrawable(getResources().getDrawable(
				R.drawable.left_show));
		if (chartype != 2) {
			chartype = 2;
			chart.chartDataSet(onelist, chartype);
			txtchart.setText("人均");
		}
	}

	// 点击完成时处理事件
	public void buttonSure(View v) {
		layouttime.setVisibility(View.GONE);
		// Applies the picker only when the choice differs from the current range, or when it is
		// the custom entry; example: closing the picker still on the default seven-day label
		// changes nothing.
		if (!this.strTime.equals(this.strTimetemp) || strTimetemp == "自定义") {
			strTime = strTimetemp;
			// Yesterday and today set start and end to the same day, then reload the list.
			if (this.strTime.equals("昨天")) {
				String dateBegin[] = DataTools.getTimeArr(1);
				txtstartDate.setText(dateBegin[2] + "日");
				txtstartMonth.setText(dateBegin[1] + "月" + "\n" + dateBegin[0]
						+ "年");
				txtendDate.setText(dateBegin[2] + "日");
				txtendMonth.setText(dateBegin[1] + "月" + "\n" + dateBegin[0]
						+ "年");
				strStartDay = dateBegin[0] + "-" + dateBegin[1] + "-"
						+ dateBegin[2];
				strEndDay = dateBegin[0] + "-" + dateBegin[1] + "-"
						+ dateBegin[2];
				updateData();
			} else if (this.strTime.equals("今天")) {
				String dateBegin[] = DataTools.getTimeArr(0);
				txtstartDate.setText(dateBegin[2] + "日");
				txtstartMonth.setText(dateBegin[1] + "月" + "\n" + dateBegin[0]
						+ "年");
				txtendDate.setText(dateBegin[2] + "日");
				txtendMonth.setText(dateBegin[1] + "月" + "\n" + dateBegin[0]
						+ "年");
				strStartDay = dateBegin[0] + "-" + dateBegin[1] + "-"
						+ dateBegin[2];
				strEndDay = dateBegin[0] + "-" + dateBegin[1] + "-"
						+ dateBegin[2];
				updateData();
			} else if (this.strTime.equals("最近7天")) {
				String dateBegin[] = DataTools.getTimeArr(6);
				txtstartDate.setText(dateBegin[2] + "日");
				txtstartMonth.setText(dateBegin[1] + "月" + "\n" + dateBegin[0]
						+ "年");
				String dateEnd[] = DataTools.getTimeArr(0);
				txtendDate.setText(dateEnd[2] + "日");
				txtendMonth.setText(dateEnd[1] + "月" + "\n" + dateEnd[0] + "年");
				strStartDay = dateBegin[0] + "-" + dateBegin[1] + "-"
						+ dateBegin[2];
				strEndDay = dateEnd[0] + "-" + dateEnd[1] + "-" + dateEnd[2];
				updateData();
			} else if (this.strTime.equals("最近30天")) {
				// Offset 29 up to today gives a thirty-day range, counting both ends.
				String dateBegin[] = DataTools.getTimeArr(29);
				txtstartDate.setText(dateBegin[2] + "日");
				txtstartMonth.setText(dateBegin[1] + "月" + "\n" + dateBegin[0]
						+ "年");
				String dateEnd[] = DataTools.getTimeArr(0);
				txtendDate.setText(dateEnd[2] + "日");
				txtendMonth.setText(dateEnd[1] + "月" + "\n" + dateEnd[0] + "年");
				strStartDay = dateBegin[0] + "-" + dateBegin[1] + "-"
						+ dateBegin[2];
				strEndDay = dateEnd[0] + "-" + dateEnd[1] + "-" + dateEnd[2];
				updateData();
			} else {
				// The custom entry opens the calendar screen instead; the chosen dates come back
				// through StatusManager in onRestart.
				Intent intent = new Intent();
				intent.setClass(this, DplusCalendarActivity.class);
				startDataActivity(intent);
			}
		}
	}

	public void buttonCancel(View v) {
		DataLog.debug("buttoncancel");
		layouttime.setVisibility(View.GONE);
	}

	public void updateData() {
		// Detaches the adapter before the background task empties adapter.list, so the list does
		// not draw rows while they are being replaced.
		detail_list.setAdapter(null);
		loadingDialog.show(R.string.default_loading_message);
		subHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					DplusNetManager netManager = new DplusNetManager();
					// Empties the list in place, keeping the same instance the adapter holds.
					adapter.list.removeAll(adapter.list);
					// The project id comes from the global StatusManager rather than the intent.
					ArrayList<FenxiEvent> list_t = netManager.getBookmarksDetail(StatusManager.curent_projectid,bookmark_id, strStartDay, strEndDay);
					if (list_t != null) {
						adapter.list.addAll(list_t);
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// An empty result, including a null response, shows the warning toast
							// and leaves the chart as it was.
							if (adapter.list.size() > 0) {
								// 添加 List Header
								if (detail_list.getHeaderViewsCount() == 0) {
									LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View convertView = inflater.inflate(R.layout.event_detail_header, null);
									TextView txttitle = (TextView) convertView.findViewById(R.id.txtTitle);
									txttitle.setText("");
									// Without pv_uv the header hides the people and average
									// columns, matching what getView does for each row.
									if (!StatusManager.book_showtype.equals("pv_uv")) { // 不选择PV/UV
										txttitle.setText("");
										TextView txtrenshu = (TextView) convertView.findViewById(R.id.txtRenshu);
										txtrenshu.setVisibility(View.GONE);
										TextView txtrenjun = (TextView) convertView.findViewById(R.id.txtRenjun);
										txtrenjun.setVisibility(View.GONE);
									} else {
										txttitle.setText("条件");
									}
									detail_list.addHeaderView(convertView);
								}
								// The content was replaced, so the selection goes back to the
								// first row before the chart for that row is requested.
								sel_book = 0;
								loadingDialog.dissmis();
								detail_list.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								if (adapter.list.size()>0){
									FenxiEvent info = adapter.list.get(sel_book);
									updateCharData(info.getEnentKey());
								}
							} else {
								loadingDialog.dissmis();
								toast(R.string.warning_error_message);
							}
						}
					});
				} catch (IOException e) {
					// This handler runs on the subHandler thread, because the exception is thrown
					// there by the network call.
					loadingDialog.dissmis();
					toast(R.string.warning_error_message);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * search is the selected row's event key; the request uses the current date range and the
	 * granularity from isDate, and on success the chart is redrawn with the current chartype.
	 */
	public void updateCharData(final String search) {
		loadingDialog.show(R.string.default_loading_message);
		subHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					DplusNetManager netManager = new DplusNetManager();
					// Cleared first so points from the previous row or range are not mixed with
					// the new ones.
					onelist.removeAll(onelist);
					if (isDate) {
						ArrayList<FenxiEvent> list_t = netManager.getBookmarksCharDetail(StatusManager.curent_projectid,bookmark_id,"day", strStartDay, strEndDay,search);
						if (list_t != null) {
							onelist.addAll(list_t);
						}
					} else {
						ArrayList<FenxiEvent> list_t = netManager.getBookmarksCharDetail(StatusManager.curent_projectid,bookmark_id,"hour", strStartDay, strEndDay,search);
						if (list_t != null) {
							onelist.addAll(list_t);
						}
					}

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (onelist.size() > 0) {
								loadingDialog.dissmis();
								chart.chartDataSet(onelist, chartype);
								// Interaction is switched off again after chartDataSet, matching
								// the setup in initView.
								chart.setClickable(false);
								chart.setFocusable(false);
								chart.setFocusableInTouchMode(false);
							} else {
								loadingDialog.dissmis();
								toast(R.string.warning_error_message);
							}
						}
					});
				} catch (IOException e) {
					loadingDialog.dissmis();
					toast(R.string.warning_error_message);
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The flag is cleared before use so later restarts do not reload; both dates must split on
		// "-" into at least three parts (year, month, day) or the index access fails.
		if (StatusManager.needUpdateDplus) { // 设置时间选择框
			StatusManager.needUpdateDplus = false;
			strStartDay = StatusManager.curent_start_day;
			strEndDay = StatusManager.curent_end_day;
			String strDatebegin[] = strStartDay.split("-");
			String strDateEnd[] = strEndDay.split("-");
			txtstartDate.setText(strDatebegin[2] + "日");
			txtstartMonth
					.setText(strDatebegin[1] + "月" + "\n" + strDatebegin[0]
							+ "年");
			txtendDate.setText(strDateEnd[2] + "日");
			txtendMonth.setText(strDateEnd[1] + "月" + "\n" + strDateEnd[0]
					+ "年");
			updateData();
		}
	}

	/**
	 * Backs the bookmark rows; its constructor performs the first list load, mirroring updateData.
	 */
	class BookDetailAdapter extends BaseAdapter {
		private Context ctx;
		private ArrayList<FenxiEvent> list;

		public BookDetailAdapter(Context ctx) {
			this.ctx = ctx;
			list = new ArrayList<FenxiEvent>();
			subHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						DplusNetManager netManager = new DplusNetManager();
						list.removeAll(list);
						// Both branches issue the same list request; granularity only matters for
						// the chart request.
						if (isDate) {
							ArrayList<FenxiEvent> list_t = netManager.getBookmarksDetail(StatusManager.curent_projectid,bookmark_id, strStartDay, strEndDay);
							if (list_t != null) {
								list.addAll(list_t);
							}
						} else {
							ArrayList<FenxiEvent> list_t = netManager.getBookmarksDetail(StatusManager.curent_projectid,bookmark_id, strStartDay, strEndDay);
							if (list_t != null) {
								list.addAll(list_t);
							}
						}

						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (list.size() > 0) {
									// 添加 List Header
									if (detail_list.getHeaderViewsCount() == 0) {
										LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										View convertView = inflater.inflate(R.layout.event_detail_header, null);
										TextView txttitle = (TextView) convertView.findViewById(R.id.txtTitle);
										txttitle.setText("");
										if (!StatusManager.book_showtype.equals("pv_uv")) { // 不选择PV/UV
											txttitle.setText("");
											TextView txtrenshu = (TextView) convertView.findViewById(R.id.txtRenshu);
											txtrenshu.setVisibility(View.GONE);
											TextView txtrenjun = (TextView) convertView.findViewById(R.id.txtRenjun);
											txtrenjun.setVisibility(View.GONE);
										} else {
											txttitle.setText("条件");
										}
										detail_list.addHeaderView(convertView);
										// The adapter is attached only on the load that adds the
										// header; later loads reuse it and only notify.
										detail_list.setAdapter(adapter);
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									// Resets the selection to the first row and requests its
									// chart, as updateData does.
									sel_book = 0;
									adapter.notifyDataSetChanged();
									if (adapter.list.size()>0){
									FenxiEvent info = adapter.list.get(sel_book);
									updateCharData(info.getEnentKey());
									}
								} else {
									loadingDialog.dissmis();
									toast(R.string.warning_error_message);
								}
							}
						});
					} catch (IOException e) {
						loadingDialog.dissmis();
						toast(R.string.warning_error_message);
						e.printStackTrace();
					}
				}
			});
		}

		public void setListData(ArrayList<FenxiEvent> allData) {
			this.list = allData;
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int index) {
			return this.list.get(index);
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.event_detail_row, null);
				holder.linear = (LinearLayout) convertView
						.findViewById(R.id.linear_list);
				holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
				convertView.setTag(holder);
				holder.txtCishu = (TextView) convertView.findViewById(R.id.txtCishu);
				holder.txtRenshu = (TextView) convertView.findViewById(R.id.txtRenshu);
				holder.txtPingjun = (TextView) convertView.findViewById(R.id.txtRenjun);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			FenxiEvent info = (FenxiEvent) getItem(position);
			// Without pv_uv each row hides its people and average columns, like the header.
			if (!StatusManager.book_showtype.equals("pv_uv")) { // 不选择PV/UV
				holder.txtRenshu.setVisibility(View.GONE);
				holder.txtPingjun.setVisibility(View.GONE);
			}
			if (info != null) {
				// The selected row gets the highlight colour; the others alternate by parity, e.g.
				// positions 0 and 2 use bg1 and 1 and 3 use bg2.
				if (position == sel_book) {
					holder.linear.setBackgroundColor(getResources().getColor(R.color.EventListSelbgColor));
				} else {
					if (position % 2 == 0) {
						holder.linear.setBackgroundColor(getResources().getColor(R.color.EventListbg1Color));
					} else {
						holder.linear.setBackgroundColor(getResources().getColor(R.color.EventListbg2Color));
					}
				}
				// Fills the title and the count, people and average columns from the row's
				// FenxiEvent.
				holder.title.setText(info.getEnentName());
				holder.txtCishu.setText(info.getGeneral());
				holder.txtRenshu.setText(info.getUnique());
				holder.txtPingjun.setText(info.getAverage());
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's views so getView finds them once per inflated row instead of on every bind.
	 */
	public final class ViewHolder {
		public LinearLayout linear;
		public TextView title;
		public TextView txtCishu;
		public TextView txtRenshu;
		public TextView txtPingjun;
	}
}
