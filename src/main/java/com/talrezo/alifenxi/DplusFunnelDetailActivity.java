/*
 * Receives a funnel id and name through the intent extras, fetches that funnel's steps for a date
 * span, and shows them twice: as a horizontal header strip of step totals and as a ListView of
 * bars whose widths scale with a percentage. The span is chosen from a four-entry PickerView that
 * the clock icon reveals. buttonSure turns the choice into the strStartDay and strEndDay strings
 * and calls updateData, while the last entry hands off to DplusCalendarActivity and onRestart
 * reads the chosen span back from StatusManager. Network calls run on subHandler and view updates
 * are posted to mainHandler. FunnelPerAdapter starts the first fetch in its own constructor, so
 * funnel_id and the dates must be set before it is built.
 */
package com.talrezo.alifenxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DplusFunnelDetailActivity extends BaseActivity{

	//view
		private HorizontalScrollView detail_View;
		private LinearLayout header_ll;
		private  ListView funnel_list;
		private FunnelPerAdapter adapter;

		private TextView topTextTitle;
		private ImageView topLeftBack;
		private RelativeLayout layouttime;
		private ImageView imgtime;
		private PickerView time_pv;
		private TextView txtstartDate;
		private TextView txtstartMonth;
		private TextView txtendDate;
		private TextView txtendMonth;
		/**
		 * strTime holds the span currently applied; strTimetemp holds the picker's latest
		 * selection until buttonSure commits it, so cancelling leaves the applied span unchanged.
		 */
		private String strTime="最近7天";
		private String strTimetemp="最近7天";
		
		/**
		 * Start and end of the queried span as year, month and day joined by "-", the form that
		 * getFunnelsDetail receives and that onRestart splits apart again.
		 */
		private String strStartDay="";
		private String strEndDay="";
		/**
		 * Base width in pixels for the per-step bars, set in initView to three fifths of the
		 * screen width.
		 */
		private int pinWidth;
		//funnel data
		private String funnel_name;
		private String funnel_id;
		ArrayList<FenxiEvent> onelist=new ArrayList<FenxiEvent>();
		
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.funnel_activity);
	        
	        // Both extras come from the row click in DplusFunnelsListActivity. They must be read
	        // before initView, because the adapter built there fetches with funnel_id straight
	        // away.
	        Intent intent = getIntent();
	        Bundle bundle = intent.getExtras();  
	        funnel_name = bundle.getString("funnel_name");  
	        funnel_id=   bundle.getString("funnel_id");  
	        initView();
	    }
	    
	    
	    private void initView()
	    {       
	    	  
	        WindowManager wm = this.getWindowManager();
			// For example, a 1080-pixel-wide display gives 1080*3/5 = 648.
			pinWidth=(wm.getDefaultDisplay().getWidth()*3/5);
	    	loadingDialog = new LoadingDialog(this);
	    	
	    	

	 		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
	 		topTextTitle.setText(funnel_name);
	 		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
	 		
	 		topLeftBack.setVisibility(View.VISIBLE);
	 		topLeftBack.setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
	 				finishDataActivity();
	 				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	 			}
	 		});
		    			 
			imgtime=(ImageView) findViewById(R.id.imgtime);
			imgtime.setVisibility(View.VISIBLE);
			// The listener reads layouttime only when clicked, so it does not matter that
			// layouttime is looked up a few lines later.
			imgtime.setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View v) {
							
						if(layouttime.getVisibility()==View.GONE){
							layouttime.setVisibility(View.VISIBLE);
						}else{
							layouttime.setVisibility(View.GONE);
						}
					}
			    });
		    
		    
			layouttime=(RelativeLayout) findViewById(R.id.layouttime);
			 time_pv=(PickerView) findViewById(R.id.time_pv);
		        List<String> data = new ArrayList<String>();
		        data.add("昨天");
		        data.add("最近7天");
		        data.add("最近30天");
		        data.add("自定义");
		        time_pv.setData(data);
		        // Index 1 selects the second entry, which matches the initial strTime, so
		        // confirming without moving the picker returns early in buttonSure.
		        time_pv.setSelected(1);
		        time_pv.setOnSelectListener(new PickerView.onSelectListener() {
		            @Override
		            public void onSelect(String text) {
		                strTimetemp=text;
		            }
		        });
		        txtstartDate=(TextView) findViewById(R.id.txtstartd_day);
		        // Elements 0, 1 and 2 are shown with year, month and day suffixes. Offsets 6 and 0
		        // give the same default span that buttonSure uses for the second picker entry.
		        String[] dateBegin=DataTools.getTimeArr(6);
		        txtstartDate.setText(dateBegin[2]+"日");
		        txtstartMonth=(TextView) findViewById(R.id.txtstartd_month);
		        txtstartMonth.setText(dateBegin[1]+"月"+"\n"+dateBegin[0]+"年");
		        
		        txtendDate=(TextView) findViewById(R.id.txtend_day);
		        txtendMonth=(TextView) findViewById(R.id.txtend_month);
		        String[] dateEnd=DataTools.getTimeArr(0);
		        txtendDate.setText(dateEnd[2]+"日");
		        txtendMonth.setText(dateEnd[1]+"月"+"\n"+dateEnd[0]+"年");
		        
		        // Must run before the adapter is created below, because its constructor queries
		        // with these strings.
		        strStartDay=dateBegin[0]+"-"+dateBegin[1]+"-"+dateBegin[2];
		        strEndDay=dateEnd[0]+"-"+dateEnd[1]+"-"+dateEnd[2];
		        
			    detail_View = (HorizontalScrollView) findViewById(R.id.detail_View);
				header_ll =(LinearLayout) detail_View.findViewById(R.id.header_ll);
				
				funnel_list=(ListView) findViewById(R.id.funnellistView);
				// Creating the adapter starts the first fetch. The ListView receives the adapter
				// only when that fetch returns rows.
				adapter = new FunnelPerAdapter(this);
			    
				funnel_list.setVisibility(View.VISIBLE);
				funnel_list.setDivider(null);
				funnel_list.setSelected(false);
	    }
	    
	  
	    
		public void buttonStart(View v)
		{
			DataLog.debug("buttonStart");
		}
	    
		public void buttonSure(View v)
		{
			layouttime.setVisibility(View.GONE);
			// Confirming the preset already applied does nothing, but the custom entry is exempt,
			// so it always reopens the calendar.
			if(strTime.equals(strTimetemp)&&strTimetemp!="自定义") return;
			strTime=strTimetemp;
			// Each preset sets the visible dates and both query strings, then refetches. The first
			// entry uses offset 1 for both ends, which gives a single-day span.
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
	    		// This path does not refetch here; the new span arrives in onRestart through
	    		// StatusManager.
	    		Intent intent =  new Intent(DplusFunnelDetailActivity.this,DplusCalendarActivity.class);
	    		startDataActivity(intent);
	    	}
		}
		
		public void buttonCancel(View v)
		{
			DataLog.debug("buttoncancel");
			layouttime.setVisibility(View.GONE);
		}
		
		 
		/**
		 * Rebuilds the header strip from scratch: one fixed label item followed by one item per
		 * step, so n steps give n+1 children.
		 */
		public void updateScrollData()
		{
			header_ll.removeAllViews();
			for(int i=0;i<adapter.list.size()+1;i++)
			{
				View headerItem = LayoutInflater.from(this).inflate(R.layout.home_item, null);
				if(i==0)
				{
					TextView txtTitle=(TextView) headerItem.findViewById(R.id.txtTitle);
					txtTitle.setText(R.string.funnel_List_name);
					TextView txtContent=(TextView) headerItem.findViewById(R.id.txtContent);
					txtContent.setText(R.string.funnel_List_Content);
				}
				else
				{
					FenxiEvent info=adapter.list.get(i-1);
					
					TextView txtTitle=(TextView) headerItem.findViewById(R.id.txtTitle);
					txtTitle.setText(info.getEnentName());
					TextView txtContent=(TextView) headerItem.findViewById(R.id.txtContent);
					// Shows the step total with its funnel_per1 value; for example, total 120 and
					// per1 "40" read as "120(40%)".
					txtContent.setText(info.getGeneral()+"("+info.getFunnel_per1()+"%)");
				}
				
				header_ll.addView(headerItem);
				
			}
		}
		
		/**
		 * Fetches on subHandler and touches the list and views only on the main thread, before the
		 * fetch and inside the mainHandler post. The loading dialog is dismissed on every path.
		 */
		public void updateData() {
			loadingDialog.show(R.string.default_loading_message);
			// The list is emptied before the request, here on the main thread with the list told,
			// so a failed fetch leaves no stale rows. The new rows are added on the main thread too.
			adapter.list.removeAll(adapter.list);
			adapter.notifyDataSetChanged();
				subHandler.post(new Runnable() 
				{
					  @Override
					  public void run() 
					  {
						  
						  try {   
							  
				      			DplusNetManager netManager=new DplusNetManager();      			
				      			ArrayList<FenxiEvent> list_temp=netManager
				      			.getFunnelsDetail(StatusManager.curent_projectid,funnel_id,strStartDay,strEndDay);
	  					
							mainHandler.post(new Runnable()
							{
								@Override
								public void run() 
								{
									if(list_temp!=null)
									{
										adapter.list.addAll(list_temp);
									}
									if(list_temp==null)
									{
										loadingDialog.dissmis();
										toast(StatusManager.current_user.getErrorInfomation());
									}
									else if(adapter.list.size()>0)
									{
										loadingDialog.dissmis();
										updateScrollData();
										funnel_list.setAdapter(adapter);
										adapter.notifyDataSetChanged();
									}
									else 
									{
										loadingDialog.dissmis();
										toast(R.string.warning_error_message);
									}	
								}
							});
							
							
						} catch (IOException e) {
							// This path posts nothing to the main thread, so the list stays empty
							// as cleared above.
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
			// Acts only when the flag is set, and clears it first so that a later return without a
			// new choice does not refetch.
			if(StatusManager.needUpdateDplus) {
				StatusManager.needUpdateDplus = false;
				strStartDay = StatusManager.curent_start_day;
				strEndDay = StatusManager.curent_end_day;
				// Each string must split into at least three "-" parts: index 0 is the year, 1 the
				// month and 2 the day, as built in initView.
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
		 * Caches a row's views on the row through setTag, so recycled rows skip findViewById.
		 */
		public  final class ViewHolder{  
		    public TextView title;  
		    public TextView txtPer;  
		    public ImageView imagehead;
		    public View perView;
		}  
		/**
		 * Holds the step list that both the ListView and updateScrollData read. updateData empties
		 * and refills this same list object.
		 */
		class FunnelPerAdapter extends BaseAdapter {
			private Context ctx;
			private ArrayList<FenxiEvent> list;
			

			public FunnelPerAdapter (Context ctx) 
			{
				this.ctx = ctx;
				list = new ArrayList<FenxiEvent>();
				
				// The first fetch fills list on the worker thread and only then posts the view
				// updates that attach this adapter to funnel_list. On IOException nothing is
				// posted.
				subHandler.post(new Runnable() 
				{
					  @Override
					  public void run() 
					  {
						  
						  try {   
							  
				      			DplusNetManager netManager=new DplusNetManager();      			
				      			list.removeAll(list);
				      			ArrayList<FenxiEvent> list_temp=netManager
				      			.getFunnelsDetail(StatusManager.curent_projectid,funnel_id,strStartDay,strEndDay);
				      			if(list_temp!=null)
				      			{
				      				list.addAll(list_temp);
				      			}
				      			
				      			try {
									// Waits 100 ms on the worker thread before posting the result.
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
					  		
							mainHandler.post(new Runnable()
							{
								@Override
								public void run() 
								{
									// A null result shows the error text held by
									// StatusManager.current_user. An empty one shows the generic
									// warning and leaves the list unattached.
									if(list_temp==null)
									{
										toast(StatusManager.current_user.getErrorInfomation());
									}
									else if(list.size()>0)
									{
										updateScrollData();
										funnel_list.setAdapter(adapter);
										adapter.notifyDataSetChanged();
									}
									else 
									{
										toast(R.string.warning_error_message);
									}	
								}
							});
							
							
						} catch (IOException e) {
							toast(R.string.warning_error_message);
							e.printStackTrace();
						}								  	
					  }
				});
			}

			/**
			 * Replaces the list reference, whereas updateData and the constructor refill the
			 * existing list object.
			 */
			public void setListData(ArrayList<FenxiEvent> allData) {
				this.list = allData;
			}

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int index) {
				return list.get(index);
			}

			@Override
			public long getItemId(int index) {
				// Every row reports id 0.
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				LayoutInflater mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ViewHolder holder =null;
				if (convertView == null)
				{  
					holder = new ViewHolder();   					
					convertView = mInflater.inflate(R.layout.funnel_row, null); 
					holder.title = (TextView)convertView.findViewById(R.id.txtTitle);
					convertView.setTag(holder);
					holder.txtPer=(TextView)convertView.findViewById(R.id.txtper);
					holder.imagehead=(ImageView)convertView.findViewById(R.id.imagehead);
					holder.perView=convertView.findViewById(R.id.view_per);
				} 
				else {
					holder = (ViewHolder)convertView.getTag();
				}
				FenxiEvent info = (FenxiEvent)getItem(position);
					if(info!=null)
					{
						holder.title.setText(info.getEnentName()+":"+info.getGeneral());
						holder.txtPer.setText(info.getFunnel_per0()+"%");
						// funnel_per1 is parsed as a percent and scaled to the range 0 to 1; a
						// non-numeric string makes Float.parseFloat throw here.
						float per=Float.parseFloat(info.getFunnel_per1())/100;
						
						 // 获取该区域的布局
					    ViewGroup.LayoutParams p = convertView.findViewById(R.id.view_per)
					                    .getLayoutParams();  
					    // 宽度按比例变化
					    p.width = (int) (pinWidth * per + (pinWidth/5)); 
					    
					    // The width is pinWidth*per plus a fixed pinWidth/5. With pinWidth 648 and
					    // per1 "50", the bar is 324 + 129 = 453 pixels; 0% still leaves 129 pixels
					    // and 100% gives 777.
					    holder.perView.setLayoutParams(p); 
					}
					// The last step hides its percentage and head image. The else branch shows
					// them again, because a recycled row may have been the last one before.
					if(position+1==adapter.list.size())
					{
						holder.txtPer.setVisibility(View.GONE);
						holder.imagehead.setVisibility(View.GONE);
					}
					else
					{
						holder.txtPer.setVisibility(View.VISIBLE);
						holder.imagehead.setVisibility(View.VISIBLE);
					}
				return convertView;
			}
	}
}
