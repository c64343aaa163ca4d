/*
 * Shows event statistics for the current project over a chosen date range and lets the user change
 * that range or open related screens. A picker offers fixed ranges. Confirming a choice sets
 * strStartDay and strEndDay, updates the start and end date labels, and calls updateData, which
 * fetches events on subHandler and hands them to the adapter through mainHandler. The custom
 * choice opens a calendar screen instead, and onRestart takes the range that screen leaves in
 * StatusManager. Building the adapter also starts one fetch for the default range set in
 * initLeftMenu.
 */
package com.talrezo.alifenxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrezo.dailydata.BaseActivity;
import com.talrezo.dailydata.R;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataNetUtils;
import com.talrezo.dailydata.utils.DataTools;
import com.talrezo.dailydata.view.LoadingDialog;
import com.talrezo.dailydata.view.PickerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DplusEventListActivity extends BaseActivity{
	private RelativeLayout layouttime;
	private ListView detail_list;
	private EventDetailAdapter adapter;

	private TextView	txtstartDate;
	private TextView	txtstartMonth;
	private TextView	txtendDate;
	private TextView	txtendMonth;
	/**
	 * The range last applied. buttonSure compares it with strTimetemp to decide whether anything
	 * needs reloading.
	 */
	private String strTime="最近7天";
	/**
	 * The picker's current choice, recorded on every selection but applied only when buttonSure
	 * runs.
	 */
	private String strTimetemp="最近7天";
	private PickerView time_pv;
	/**
	 * Both range ends are dash-separated strings whose parts are shown with 年, 月 and 日. They are
	 * split on "-" and indexed up to 2, so each must have three parts.
	 */
	private String strStartDay="";
	private String strEndDay="";
	/**
	 * Row icons, cycled by list position modulo 3.
	 */
	private int[] icons;
	public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_menumain);
        initLeftMenu();
	}
	
	/**
	 * Turns on cookie acceptance, drops session cookies, then stores the cookie string held in
	 * DataNetUtils.strCookies for url and syncs the store.
	 */
	public static void synCookies(Context context, String url ) {  
		CookieSyncManager.createInstance(context);   
		CookieManager cookieManager = CookieManager.getInstance();     
		cookieManager.setAcceptCookie(true);  
		cookieManager.removeSessionCookie();  
		cookieManager.setCookie(url, DataNetUtils.strCookies);   
		CookieSyncManager.getInstance().sync();  
	 } 

	/**
	 * loadingDialog is created before the adapter because the adapter's first fetch dismisses it.
	 * The default range uses offsets 6 and 0, the same ones buttonSure uses for 最近7天, which
	 * matches the initial strTime.
	 */
	private void initLeftMenu(){  
		loadingDialog= new LoadingDialog(this);	
		strStartDay = DataTools.getTime(6);
		strEndDay = DataTools.getTime(0);	
		icons=new int[]{R.drawable.event_item1,R.drawable.event_item2,R.drawable.event_item3};
		
		TextView txt = (TextView) findViewById(R.id.topTextTitle);
		txt.setText(R.string.event_title);
		ImageView btn = (ImageView)findViewById(R.id.topLeftImageBack);
		btn.setVisibility(View.VISIBLE);
		// Sets the slide-out transition, then closes this screen.
		btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						DplusEventListActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
						DplusEventListActivity.this.finishDataActivity();
					}
		});
		layouttime = (RelativeLayout)findViewById(R.id.layouttime);
		
		time_pv=(PickerView)findViewById(R.id.time_pv);
		List<String> data = new ArrayList<String>();
		data.add("今天");
		data.add("昨天");
		data.add("最近7天");
		data.add("最近30天");
		data.add("自定义");
		time_pv.setData(data);	
		// Selecting a value only records it. No reload happens until the confirm button runs
		// buttonSure.
		time_pv.setOnSelectListener(new PickerView.onSelectListener()
		{			
			@Override
			public void onSelect(String text) {
				strTimetemp=text;
			}
		});
		
		detail_list = (ListView)findViewById(R.id.detaillistView);
		adapter = new EventDetailAdapter(this);
		detail_list.setAdapter(adapter);	
		detail_list.setVisibility(View.VISIBLE);
		// Opens the detail screen for the tapped row, passing its event name under "event_name".
		detail_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				FenxiEvent info = adapter.list.get(position);
				Intent intent = new Intent(DplusEventListActivity.this,DplusEventDetailActivity.class);
				intent.putExtra("event_name", info.getEnentName());
				DplusEventListActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				startDataActivity(intent);
			}
		});
		
		txtstartDate= (TextView)findViewById(R.id.txtstartd_day);
		String[] dateBegin=strStartDay.split("-");
		String[] dateEnd=strEndDay.split("-");
		txtstartDate.setText(dateBegin[2]+"日");
		txtstartMonth= (TextView)findViewById(R.id.txtstartd_month);
		txtstartMonth.setText(dateBegin[1]+"月"+"\n"+dateBegin[0]+"年");	
		txtendDate= (TextView)findViewById(R.id.txtend_day);
		txtendMonth= (TextView)findViewById(R.id.txtend_month);
		txtendDate.setText(dateEnd[2]+"日");
		txtendMonth.setText(dateEnd[1]+"月"+"\n"+dateEnd[0]+"年");
		strStartDay=dateBegin[0]+"-"+dateBegin[1]+"-"+dateBegin[2];
		strEndDay=dateEnd[0]+"-"+dateEnd[1]+"-"+dateEnd[2];
	}	
	
	
	/**
	 * Hides the picker, then applies the choice only if it differs from the last applied range or
	 * is the custom one. Each fixed choice sets both labels and both range ends before reloading.
	 * 昨天 uses offset 1 for both ends, and 今天 uses 0 for both. 最近7天 spans offsets 6 down to 0,
	 * seven days including today, and 最近30天 spans 29 down to 0.
	 */
	public void buttonSure(View v){
		//确定		
		DataLog.debug("buttonsure"+strTimetemp+"---"+strTime);
		layouttime.setVisibility(View.GONE);
		if(!strTime.equals(strTimetemp)||strTimetemp=="自定义") //时间不相等，说明用户选择刷新按钮
		{
			strTime=strTimetemp;
			if(strTime.equals("昨天"))
			{
				String[] dateBegin=DataTools.getTimeArr(1);
				txtstartDate.setText(dateBegin[2]+"日");
				txtstartMonth.setText(dateBegin[1]+"月"+"\n"+dateBegin[0]+"年");
			
				txtendDate.setText(dateBegin[2]+"日");
				txtendMonth.setText(dateBegin[1]+"月"+"\n"+dateBegin[0]+"年");
				strStartDay=dateBegin[0]+"-"+dateBegin[1]+"-"+dateBegin[2];
				strEndDay=dateBegin[0]+"-"+dateBegin[1]+"-"+dateBegin[2];
				updateData();	
			}
			else if(strTime.equals("今天"))
			{
				String[] dateBegin=DataTools.getTimeArr(0);
				txtstartDate.setText(dateBegin[2]+"日");
				txtstartMonth.setText(dateBegin[1]+"月"+"\n"+dateBegin[0]+"年");
			
				txtendDate.setText(dateBegin[2]+"日");
				txtendMonth.setText(dateBegin[1]+"月"+"\n"+dateBegin[0]+"年");
				strStartDay=dateBegin[0]+"-"+dateBegin[1]+"-"+dateBegin[2];
				strEndDay=dateBegin[0]+"-"+dateBegin[1]+"-"+dateBegin[2];
				updateData();	
			}
			else if(strTime.equals("最近7天"))
			{
				String[] dateBegin=DataTools.getTimeArr(6);
				txtstartDate.setText(dateBegin[2]+"日");
				txtstartMonth.setText(dateBegin[1]+"月"+"\n"+dateBegin[0]+"年");
				String[] dateEnd=DataTools.getTimeArr(0);
				txtendDate.setText(dateEnd[2]+"日");
				txtendMonth.setText(dateEnd[1]+"月"+"\n"+dateEnd[0]+"年");
				strStartDay=dateBegin[0]+"-"+dateBegin[1]+"-"+dateBegin[2];
				strEndDay=dateEnd[0]+"-"+dateEnd[1]+"-"+dateEnd[2];
				updateData();	
			}
			else if(strTime.equals("最近30天"))
			{
				String[] dateBegin=DataTools.getTimeArr(29);
				txtstartDate.setText(dateBegin[2]+"日");
				txtstartMonth.setText(dateBegin[1]+"月"+"\n"+dateBegin[0]+"年");
				String[] dateEnd=DataTools.getTimeArr(0);
				txtendDate.setText(dateEnd[2]+"日");
				txtendMonth.setText(dateEnd[1]+"月"+"\n"+dateEnd[0]+"年");
				strStartDay=dateBegin[0]+"-"+dateBegin[1]+"-"+dateBegin[2];
				strEndDay=dateEnd[0]+"-"+dateEnd[1]+"-"+dateEnd[2];
				updateData();	
			}
			else
			{
				// Any other choice opens the calendar without fetching. The picked range comes
				// back through StatusManager in onRestart.
				Intent i = new Intent(DplusEventListActivity.this,DplusCalendarActivity.class);
				startDataActivity(i);
			}
		}
	}
	
	/**
	 * Hides the more-options panel before opening the bookmarks list.
	 */
	public void buttonBook(View v){
		//收藏
		DataLog.debug("buttonBook");
		RelativeLayout layoutmore = (RelativeLayout)findViewById(R.id.layoutmore);
		layoutmore.setVisibility(View.GONE);
		
		Intent i = new Intent(DplusEventListActivity.this,DplusBookmarksListActivity.class);
		startDataActivity(i);
	}
	
	/**
	 * Hides the more-options panel before opening the funnels list.
	 */
	public void buttonFunnel(View v){
		//转化
		DataLog.debug("buttonFunnel");
		RelativeLayout layoutmore = (RelativeLayout)findViewById(R.id.layoutmore);
		layoutmore.setVisibility(View.GONE);
		
		Intent i = new Intent(DplusEventListActivity.this,DplusFunnelsListActivity.class);
		startDataActivity(i);
	}
	
	
	/**
	 * Hides the picker without applying anything. strTimetemp keeps the picked value, so a later
	 * confirm still applies it.
	 */
	public void buttonCancel(View v){
		//取消
		DataLog.debug("buttoncancel");
		layouttime.setVisibility(View.GONE);
	}
	
	/**
	 * Toggles the range picker.
	 */
	public void buttonStart(View v){
		DataLog.debug("buttonStart");
		//编辑
		if (layouttime.getVisibility() == View.GONE){
			layouttime.setVisibility(View.VISIBLE);
		}
		else{
			layouttime.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Reloads only when needUpdateDplus is set. The flag is cleared first so later restarts do not
	 * fetch again. Both days from StatusManager must have three dash-separated parts, or the label
	 * indexing fails.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(StatusManager.needUpdateDplus)
		{
			StatusManager.needUpdateDplus = false;
			strStartDay = StatusManager.curent_start_day;
			strEndDay = StatusManager.curent_end_day;
			String[] dateBegin=strStartDay.split("-");
			String[] dateEnd=strEndDay.split("-");
			txtstartDate.setText(dateBegin[2]+"日");
			txtstartMonth.setText(dateBegin[1]+"月"+"\n"+dateBegin[0]+"年");
			txtendDate.setText(dateEnd[2]+"日");
			txtendMonth.setText(dateEnd[1]+"月"+"\n"+dateEnd[0]+"年");
			updateData();
		}
	}
	
	/**
	 * Shows the loading dialog and empties the list, then fetches on subHandler. A non-empty
	 * result replaces adapter.list through mainHandler. A null or empty result leaves the list
	 * empty and shows warning_error_message. An IOException shows login_warning_error_message, and
	 * a JSONException shows warning_error_message.
	 */
	public void updateData(){
			loadingDialog.show(R.string.default_loading_message);
			// The list is cleared before the new events are added, here on the main thread with
			// the list told, so rows from the old range never mix with the new ones. The worker
			// gathers the new events, which the adapter takes on the main thread.
			adapter.list.removeAll(adapter.list);
			adapter.notifyDataSetChanged();
			subHandler.post(new Runnable() {
				public void run() {
					try {
						DplusNetManager netManager = new DplusNetManager();
						// A null result from getEventsDetail is treated as an empty list. The list
						// is final so the main-thread runnable can capture it.
						final ArrayList<FenxiEvent> list = new ArrayList<FenxiEvent>();
						ArrayList<FenxiEvent> list_t=netManager.getEventsDetail(StatusManager.curent_projectid, strStartDay , strEndDay);
						if (list_t!=null) {
							list.addAll(list_t);
						}
						if(list.size()>0){
							mainHandler.post(new Runnable() {
								public void run() {
									loadingDialog.dissmis();
									adapter.list = list;
									adapter.notifyDataSetChanged();
								}
							});
						}
						else{
							loadingDialog.dissmis();
							toast(R.string.warning_error_message);
						}
					} catch (IOException e) {
						loadingDialog.dissmis();
						toast(R.string.login_warning_error_message);
						e.printStackTrace();
					} catch (JSONException e) {
						loadingDialog.dissmis();
						toast(R.string.warning_error_message);
						e.printStackTrace();
					}
				}
			});
	}

	/**
	 * Backs the event ListView. updateData and setListData replace its list object outright, and
	 * getCount, getItem and getView read whatever list is current.
	 */
	class EventDetailAdapter extends BaseAdapter{
		private Context ctx;
		private ArrayList<FenxiEvent> list;
		
		/**
		 * Starts its own fetch on subHandler after a 500 ms pause. It fills the list in place and
		 * then, on mainHandler, either refreshes the rows or, when the list is empty, shows
		 * warning_error_message.
		 */
		public EventDetailAdapter(Context ctx) {
			this.ctx =ctx;
			list=new ArrayList<FenxiEvent>();
			
			subHandler.post(new Runnable() {
			public void run() {
					try {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						DplusNetManager netManager = new DplusNetManager();
						list.removeAll(list);
						ArrayList<FenxiEvent> list_t=netManager.getEventsDetail(StatusManager.curent_projectid, strStartDay , strEndDay);
						if (list_t!=null) {
							adapter.list.addAll(list_t);
						}
						mainHandler.post(new Runnable() {
							public void run() {
								if(list.size()>0){
									loadingDialog.dissmis();
									adapter.notifyDataSetChanged();
								}					
								else{
									loadingDialog.dissmis();
									toast(R.string.warning_error_message);
								}
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
						loadingDialog.dissmis();
						toast(R.string.login_warning_error_message);
					} catch (JSONException e) {
						e.printStackTrace();
						loadingDialog.dissmis();
						toast(R.string.warning_error_message);
					}
				}
			});
		}
		
		/**
		 * Swaps in the given list without notifying, so the caller must call notifyDataSetChanged
		 * afterwards.
		 */
		public void setListData(ArrayList<FenxiEvent> allData) {
			list=allData;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int index) {
			return list.get(index);
		}

		/**
		 * Returns 0 for every row. The click handler reads rows by position, not by id.
		 */
		@Override
		public long getItemId(int index) {
			return 0;
		}

		/**
		 * Reuses a recycled row through the ViewHolder stored in its tag and inflates a new row
		 * only when none is given. A null item leaves the recycled row's old text in place. The
		 * icon cycles by position, so row 4 gets icons[1].
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			ViewHolder holder;
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.event_list_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
				holder.img = (ImageView) convertView.findViewById(R.id.imagehead);
				convertView.setTag(holder);
				holder.txtCishu = (TextView) convertView.findViewById(R.id.txtCishu);
				holder.txtRenshu = (TextView) convertView.findViewById(R.id.txtRenshu);
				holder.txtPingjun = (TextView) convertView.findViewById(R.id.txtRenjun);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			FenxiEvent info = (FenxiEvent) getItem(position);
			if(info!=null){
				holder.title.setText(info.getEnentName());
				holder.img.setImageDrawable(ctx.getResources().getDrawable(icons[position%3]));
				holder.txtCishu.setText(info.getGeneral());
				holder.txtRenshu.setText(info.getUnique());
				holder.txtPingjun.setText(info.getAverage());
			}
			return convertView;
		}
		

	}
	/**
	 * Holds one row's views so each inflated row looks them up only once.
	 */
	public final class ViewHolder {
		public TextView title;
		public ImageView img;
		public TextView txtCishu;
		public TextView txtRenshu;
		public TextView txtPingjun;
	}

}
