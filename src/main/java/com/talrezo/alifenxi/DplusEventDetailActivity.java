/*
 * Shows the detail figures of one event over a chosen date range, as a table of rows and as a
 * spline chart, fetched either per day or per hour. The query bounds, the day/hour mode and the
 * chart measure are held in fields. The picker panel, the calendar screen (read back in onRestart
 * through StatusManager) and the switch icon change those fields and then call updateData.
 * updateData fetches on subHandler and hands fresh lists to the adapter on mainHandler. The
 * adapter's constructor runs the first fetch itself, so the fields it reads must be set before
 * initView builds it.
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
import java.util.Collections;
import java.util.List;

public class DplusEventDetailActivity extends BaseActivity {

	/**
	 * 标题栏 上部UI
	 */
	private ImageView topLeftBack;
	private TextView topTextTitle;
	/**
	 * Toggles isDate between per-day and per-hour queries. Its icon is swapped to match the mode
	 * now in force.
	 */
	private ImageView imgSwitch;

	/**
	 * 切换 图标UI
	 */
	// 切换按钮
	private boolean isDate = true;// 默认是日期图标
	// left
	private RelativeLayout layouttime;// 选择日期
	private PickerView time_pv;
	/**
	 * strTime is the range last applied and strTimetemp is the one the picker currently shows;
	 * only buttonSure copies the second into the first. Both start as the seven-day choice,
	 * matching the dates initView writes.
	 */
	private String strTime, strTimetemp;
	// 选择框
	private String strStartDay;
	/**
	 * Query bounds as year, month and day joined by "-", which onRestart relies on when it splits
	 * them back into three parts.
	 */
	private String strEndDay;
	// 开始日期
	private TextView txtstartDate;
	private TextView txtstartMonth;
	// 结束日期
	private TextView txtendDate;
	private TextView txtendMonth;
	// 日期详情
	private ListView detail_list;
	// right
	private ImageView imgconshow;
	private ImageView imgcon;
	/**
	 * Replotted through chartDataSet(adapter.list, type), where type 0, 1 and 2 are the three
	 * measures chosen by buttonpv, buttonps and buttonuv.
	 */
	private SplineChart03View chart;
	// 当前活动
	private String event_name;
	// 当前图表标题
	private TextView txtchart;
	// 当前图表类型
	private int chartype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.event_activity);
		strTime = "最近7天";
		strTimetemp = "最近7天";
		strStartDay = "";
		strEndDay = "";
		chartype = 0;
		Intent intent = getIntent();
		// The starting intent must carry an "event_name" extra; it becomes the title and the event
		// queried by every fetch.
		event_name = intent.getExtras().getString("event_name");
		// Runs last because the adapter built inside it starts fetching at once with the fields
		// set above.
		initView();
	}

	private void initView() {
		// Created before the adapter, whose constructor shows this dialog.
		loadingDialog = new LoadingDialog(this);
		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
		topTextTitle.setText(this.event_name);
		// 左侧返回
		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
		// 显示
		topLeftBack.setVisibility(View.VISIBLE);
		// 点击返回
		topLeftBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DplusEventDetailActivity.this.finishDataActivity();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		// 切换UI
		imgSwitch = (ImageView) findViewById(R.id.imgtime);
		imgSwitch.setVisibility(View.VISIBLE);
		imgSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Flipping the mode refetches the same date range, now grouped the other way.
				if (isDate) {
					imgSwitch.setImageDrawable(getResources().getDrawable(
							R.drawable.event_time_hour));
					isDate = false;
					updateData();
				} else {
					imgSwitch.setImageDrawable(getResources().getDrawable(
							R.drawable.event_time_date));
					isDate = true;
					updateData();
				}
			}
		});

		// 左右显示隐藏按钮
		imgconshow = (ImageView) this.findViewById(R.id.imgconshow);
		imgcon = (ImageView) this.findViewById(R.id.imgcon);
		imgcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// layoutselect is the menu of chart measures; imgconshow's icon tells whether the
				// menu can be shown or hidden.
				RelativeLayout rela1 = (RelativeLayout) findViewById(R.id.layoutselect);
				int iVisible = rela1.getVisibility();
				if (iVisible == View.VISIBLE) {
					rela1.setVisibility(View.GONE);
					rela1.setClickable(false);
					imgconshow.setImageDrawable(getResources().getDrawable(
							R.drawable.left_show));
				} else {
					rela1.setVisibility(View.VISIBLE);
					rela1.setClickable(true);
					imgconshow.setImageDrawable(getResources().getDrawable(
							R.drawable.left_hide));
				}
			}
		});

		// 图表
		txtchart = (TextView) this.findViewById(R.id.txtchart);

		RelativeLayout line1 = (RelativeLayout) findViewById(R.id.layoutchar);
		// 定义图表对象
		chart = (SplineChart03View) findViewById(R.id.splineChart03View);
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// 根据分辨率设置显示
		int nw = dm.widthPixels;
		// The height is copied from the layout's own params, so a MATCH_PARENT or WRAP_CONTENT
		// value there keeps that meaning for the chart.
		int nh = line1.getLayoutParams().height;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(nw, nh);
		chart.setLayoutParams(lp);

		line1.setBackgroundColor(Color.TRANSPARENT);

		// 设置不能点击
		chart.setClickable(false);
		line1.setClickable(false);
		line1.setFocusable(false);
		line1.setFocusableInTouchMode(false);
		chart.setFocusable(false);
		chart.setFocusableInTouchMode(false);

		// 打开选取时间
		layouttime = (RelativeLayout) findViewById(R.id.layouttime);
		time_pv = (PickerView) findViewById(R.id.time_pv);
		List<String> data = new ArrayList<String>();
		data.add("今天");
		data.add("昨天");
		data.add("最近7天");
		data.add("最近30天");
		data.add("自定义");
		time_pv.setData(data);
		// Only records the choice; nothing changes until buttonSure applies it.
		time_pv.setOnSelectListener(new PickerView.onSelectListener() {

			@Override
			public void onSelect(String text) {
				strTimetemp = text;
			}
		});

		// 开始时间
		txtstartDate = (TextView) this.findViewById(R.id.txtstartd_day);
		// Six days back plus today gives the seven-day default. Each array holds year, month and
		// day at indexes 0, 1 and 2, as the labels show.
		String[] arrstart = DataTools.getTimeArr(6);
		txtstartDate.setText(arrstart[2] + "日");
		txtstartMonth = (TextView) this.findViewById(R.id.txtstartd_month);
		txtstartMonth.setText(arrstart[1] + "月" + "\n" + arrstart[0] + "年");

		// 结束时间
		txtendDate = (TextView) this.findViewById(R.id.txtend_day);
		txtendMonth = (TextView) this.findViewById(R.id.txtend_month);
		String[] arrend = DataTools.getTimeArr(0);
		txtendDate.setText(arrend[2] + "日");
		txtendMonth.setText(arrend[1] + "月" + "\n" + arrend[0] + "年");

		// These bounds must be set before the adapter is created below, as its first fetch reads
		// them.
		strStartDay = arrstart[0] + "-" + arrstart[1] + "-" + arrstart[2];
		strEndDay = arrend[0] + "-" + arrend[1] + "-" + arrend[2];

		// 设置内容
		detail_list = (ListView) this.findViewById(R.id.detaillistView);

		// 加载初始化头部
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(R.layout.event_detail_header, null);
		// The header is added before setAdapter, which older ListView versions require.
		detail_list.addHeaderView(convertView);

		// 加载视图
		adapter = new EventDetailAdapter(this);
		detail_list.setAdapter(adapter);
		detail_list.setVisibility(View.VISIBLE);
		detail_list.setDivider(null);

	}

	/**
	 * 开始按钮
	 */
	public void buttonStart(View view) {
		DataLog.debug("buttonStart");
		// Shows the range picker panel if hidden and hides it otherwise.
		int iVisible = layouttime.getVisibility();
		if (iVisible == View.GONE) {
			layouttime.setVisibility(View.VISIBLE);
		} else {
			layouttime.setVisibility(View.GONE);
		}
	}

	public void buttonpv(View view) {
		// 清除菜单选择
		RelativeLayout rela1 = (RelativeLayout) findViewById(R.id.layoutselect);

		rela1.setVisibility(View.GONE);
		imgconshow.setImageDrawable(getResources().getDrawable(
				R.drawable.left_show));
		// Replots only when the measure changes, so picking the current one just closes the menu.
		// buttonps and buttonuv follow the same steps for types 1 and 2.
		if (chartype != 0) {
			chartype = 0;
			chart.chartDataSet(adapter.list, 0);
			txtchart.setText("发生次数");
		}
	}

	public void buttonps(View view) {
		// 清除菜单选择
		RelativeLayout rela1 = (RelativeLayout) findViewById(R.id.layoutselect);

		rela1.setVisibility(View.GONE);
		imgconshow.setImageDrawable(getResources().getDrawable(
				R.drawable.left_show));
		if (chartype != 1) {
			chartype = 1;
			chart.chartDataSet(adapter.list, 1);
			txtchart.setText("人数");
		}
	}

	public void buttonuv(View view) {
		// 清除菜单选择
		RelativeLayout rela1 = (RelativeLayout) findViewById(R.id.layoutselect);

		rela1.setVisibility(View.GONE);
		imgconshow.setImageDrawable(getResources().getDrawable(
				R.drawable.left_show));
		if (chartype != 2) {
			chartype = 2;
			chart.chartDataSet(adapter.list, 2);
			txtchart.setText("人均");
		}
	}

	public void buttonSure(View view) {
		layouttime.setVisibility(View.GONE);
		// An unchanged choice only closes the panel and does not query again, except a custom one,
		// which opens the calendar each time.
		if (!strTime.equals(strTimetemp) || strTimetemp.equals("自定义")) {
			strTime = strTimetemp;
		} else {
			// 选择未变化，不重新查询
			return;
		}
		// Yesterday uses one day for both bounds, so start and end get the same labels and the
		// same string.
		if (strTime.equals("昨天")) {
			String[] arrstart = DataTools.getTimeArr(1);
			txtstartDate.setText(arrstart[2] + "日");
			txtstartMonth.setText(arrstart[1] + "月" + "\n" + arrstart[0] + "年");

			txtendDate.setText(arrstart[2] + "日");
			txtendMonth.setText(arrstart[1] + "月" + "\n" + arrstart[0] + "年");

			strStartDay = arrstart[0] + "-" + arrstart[1] + "-" + arrstart[2];
			strEndDay = arrstart[0] + "-" + arrstart[1] + "-" + arrstart[2];
			updateData();
		} else if (strTime.equals("今天")) {
			String[] arrstart = DataTools.getTimeArr(0);
			txtstartDate.setText(arrstart[2] + "日");
			txtstartMonth.setText(arrstart[1] + "月" + "\n" + arrstart[0] + "年");

			txtendDate.setText(arrstart[2] + "日");
			txtendMonth.setText(arrstart[1] + "月" + "\n" + arrstart[0] + "年");

			strStartDay = arrstart[0] + "-" + arrstart[1] + "-" + arrstart[2];
			strEndDay = arrstart[0] + "-" + arrstart[1] + "-" + arrstart[2];
			updateData();
		} else if (strTime.equals("最近7天")) {
			String[] arrstart = DataTools.getTimeArr(6);
			txtstartDate.setText(arrstart[2] + "日");
			txtstartMonth.setText(arrstart[1] + "月" + "\n" + arrstart[0] + "年");
			String[] arrend = DataTools.getTimeArr(0);
			txtendDate.setText(arrend[2] + "日");
			txtendMonth.setText(arrend[1] + "月" + "\n" + arrend[0] + "年");
			strStartDay = arrstart[0] + "-" + arrstart[1] + "-" + arrstart[2];
			strEndDay = arrend[0] + "-" + arrend[1] + "-" + arrend[2];
			updateData();
		} else if (strTime.equals("最近30天")) {
			// Twenty-nine days back plus today makes the thirty-day span.
			String[] arrstart = DataTools.getTimeArr(29);
			txtstartDate.setText(arrstart[2] + "日");
			txtstartMonth.setText(arrstart[1] + "月" + "\n" + arrstart[0] + "年");
			String[] arrend = DataTools.getTimeArr(0);
			txtendDate.setText(arrend[2] + "日");
			txtendMonth.setText(arrend[1] + "月" + "\n" + arrend[0] + "年");
			strStartDay = arrstart[0] + "-" + arrstart[1] + "-" + arrstart[2];
			strEndDay = arrend[0] + "-" + arrend[1] + "-" + arrend[2];
			updateData();
		} else { // 自定义
			// The custom range is picked on the calendar screen and comes back through
			// StatusManager in onRestart. The bounds here stay unchanged until then.
			Intent intent = new Intent(this, DplusCalendarActivity.class);
			this.startDataActivity(intent);
		}
		
	}

	public void buttonCancel(View view) {
		DataLog.debug("buttoncancel");
		layouttime.setVisibility(View.GONE);
	}

	/**
	 * Callers must set strStartDay, strEndDay and isDate first. The chart keeps the measure in
	 * chartype.
	 */
	public void updateData() {
		this.loadingDialog.show(R.string.default_loading_message);
		// Both lists are emptied before the fetch, here on the main thread with the list and the
		// chart told, so rows from the previous range never mix with the new ones. The worker
		// fills new lists, which the adapter takes on the main thread.
		adapter.list.removeAll(adapter.list);
		adapter.list_table.removeAll(adapter.list_table);
		adapter.notifyDataSetChanged();
		chart.chartDataSet(adapter.list, chartype);
		// The query runs on subHandler; the adapter and chart are touched again only on
		// mainHandler.
		subHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					DplusNetManager netManager = new DplusNetManager();
					final ArrayList<FenxiEvent> list = new ArrayList<FenxiEvent>();
					final ArrayList<FenxiEvent> list_table = new ArrayList<FenxiEvent>();
					ArrayList<FenxiEvent> list_t;
					if (isDate) {
						list_t = netManager.getEventsDetailList(
								StatusManager.curent_projectid, event_name,
								"date", strStartDay, strEndDay);
						// A null reply leaves both lists empty, which is then reported like a
						// failure.
						if (list_t != null) {
							list.addAll(list_t);
							// list already holds the reply in its returned order for the chart;
							// list_t is sorted only afterwards, so list_table gets the same rows
							// ordered by day.
							SortByDay sort1 = new SortByDay();
							Collections.sort(list_t,sort1);
							list_table.addAll(list_t);
						}
					} else {
						list_t = netManager.getEventsDetailList(
								StatusManager.curent_projectid, event_name,
								"hour", strStartDay, strEndDay);
						if (list_t != null) {
							list.addAll(list_t);
							SortByHour sort1 = new SortByHour();
							Collections.sort(list_t,sort1);
							list_table.addAll(list_t);
						}
					}

					// An empty result leaves the list and chart cleared and only shows the
					// warning.
					if (list.size() > 0) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								loadingDialog.dissmis();
								adapter.list = list;
								adapter.list_table = list_table;
								adapter.notifyDataSetChanged();
								// 按当前图表类型显示
								chart.chartDataSet(adapter.list, chartype);
								// 设置不能点击
								chart.setClickable(false);
								chart.setFocusable(false);
								chart.setFocusableInTouchMode(false);
							}
						});
					} else {
						loadingDialog.dissmis();
						toast(R.string.warning_error_message);
					}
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
		// The flag is cleared first so a later restart from another screen does not query again.
		// The stored bounds must split on "-" into year, month and day, or the index reads below
		// throw.
		if (StatusManager.needUpdateDplus) {
			StatusManager.needUpdateDplus = false;
			strStartDay = StatusManager.curent_start_day;
			strEndDay = StatusManager.curent_end_day;
			String[] startCal_arr = strStartDay.split("-");
			String[] endCal_arr = strEndDay.split("-");

			txtstartDate.setText(startCal_arr[2] + "日");
			txtstartMonth.setText(startCal_arr[1] + "月" + "\n"
					+ startCal_arr[0] + "年");

			txtendDate.setText(endCal_arr[2] + "日");
			txtendMonth.setText(endCal_arr[1] + "月" + "\n"
					+ endCal_arr[0] + "年");
			this.updateData();
		}
	}

	/**
	 * Built in initView; its two lists are read by updateData and by the three measure buttons.
	 */
	EventDetailAdapter adapter; // 定义Adapter

	/**
	 * ListView的Adapter
	 */
	class EventDetailAdapter extends BaseAdapter {
		/**
		 * Drives getCount and the chart, in the order the server returned.
		 */
		private ArrayList<FenxiEvent> list; // 定义数据

		/**
		 * Holds the same rows as list, sorted by day or hour; getItem reads from it, so the table
		 * shows the sorted order.
		 */
		private ArrayList<FenxiEvent> list_table;

		private Context ctx; // 定义上下文

		/**
		 * Adapter的构造函数
		 * 
		 * @param ctx
		 *            上下文
		 */
		public EventDetailAdapter(Context ctx) {
			this.ctx = ctx;
			loadingDialog.show(R.string.default_loading_message);
			this.list = new ArrayList<FenxiEvent>();
			this.list_table = new ArrayList<FenxiEvent>();
			subHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						try {
							// The fetch is held back half a second on the worker thread; an
							// interrupt only prints the trace and carries on.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						DplusNetManager netManager = new DplusNetManager();
						// The rows are gathered in new lists, which the adapter takes on the main
						// thread below, as the list on screen reads its lists there.
						final ArrayList<FenxiEvent> list = new ArrayList<FenxiEvent>();
						final ArrayList<FenxiEvent> list_table = new ArrayList<FenxiEvent>();
						// Same branch as in updateData: hour mode sorts with SortByHour, date mode
						// with SortByDay, each after list has taken the unsorted copy.
						if (!isDate) {

							ArrayList<FenxiEvent> list_t;
							list_t = netManager.getEventsDetailList(
									StatusManager.curent_projectid, event_name,
									"hour", strStartDay, strEndDay);
							if (list_t != null) {
								list.addAll(list_t);

								SortByHour sortByHour = new SortByHour();
								Collections.sort(list_t, sortByHour);
								for (FenxiEvent event : list_t) {
									System.out.println(event.getEnentName()
											+ " /--- ");
								}

								list_table.addAll(list_t);
							}

						} else {
							ArrayList<FenxiEvent> list_t;
							list_t = netManager.getEventsDetailList(
									StatusManager.curent_projectid, event_name,
									"date", strStartDay, strEndDay);
							if (list_t != null) {
								list.addAll(list_t);
								SortByDay sort1 = new SortByDay();
								Collections.sort(list_t,sort1);			
								list_table.addAll(list_t);
							}
						}

						// Unlike updateData, the empty check here runs on the main thread after
						// posting.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (list.size() > 0) {
									loadingDialog.dissmis();
									adapter.list = list;
									adapter.list_table = list_table;
									adapter.notifyDataSetChanged();
									// 默认先显示第一个
									chart.chartDataSet(list, 0);
									// 设置不能点击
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

		public void setListData(ArrayList<FenxiEvent> allData) {
			// Replaces only list; list_table, which getItem reads, keeps its rows.
			this.list = allData;
		}

		/**
		 * 获取数据大小
		 */
		@Override
		public int getCount() {
			// Counts list while rows come from list_table; each fetch fills both with the same
			// rows, so the sizes agree.
			return list.size();
		}

		/**
		 * 获取某条记录
		 */
		@Override
		public Object getItem(int position) {
			return list_table.get(position);
		}

		/**
		 * 获取记录ID
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * 显示列表
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewHolder holder;
			// A fresh row is inflated only when none is recycled; the holder stored in its tag
			// lets recycled rows skip the view lookups.
			if (view == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.event_detail_row, null);

				holder.linear = (LinearLayout) view
						.findViewById(R.id.linear_list);
				holder.title = (TextView) view.findViewById(R.id.txtTitle);

				view.setTag(holder);

				holder.txtCishu = (TextView) view.findViewById(R.id.txtCishu);
				holder.txtRenshu = (TextView) view.findViewById(R.id.txtRenshu);
				holder.txtPingjun = (TextView) view
						.findViewById(R.id.txtRenjun);

			} else {
				holder = (ViewHolder) view.getTag();
			}

			final FenxiEvent info = (FenxiEvent) this.getItem(position);
			if (info != null) {
				// Even and odd positions get the two background colours in turn, so neighbouring
				// rows are always shown in different colours.
				if (position % 2 == 0) {
					holder.linear.setBackgroundColor(getResources().getColor(
							R.color.EventListbg1Color));
				} else {
					holder.linear.setBackgroundColor(getResources().getColor(
							R.color.EventListbg2Color));
				}
				// Title, count, unique users and average come from the row's FenxiEvent getters,
				// in the row's sorted position.
				holder.title.setText(info.getEnentName());
				holder.txtCishu.setText(info.getGeneral());
				holder.txtRenshu.setText(info.getUnique());
				holder.txtPingjun.setText(info.getAverage());
			}
			return view;
		}

	}

	/**
	 * Caches one row's views so that getView can refill a recycled row directly.
	 */
	public final class ViewHolder {
		public LinearLayout linear;
		public TextView title;
		public TextView txtCishu;
		public TextView txtRenshu;
		public TextView txtPingjun;
	}

}
