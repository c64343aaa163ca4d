/*
 * Lists the funnels of the project in StatusManager.curent_projectid and opens
 * DplusFunnelDetailActivity for a tapped row, passing the row's title as funnel_name and its token
 * as funnel_id. initView builds the views, shows the loading dialog and starts the first fetch
 * through updateProduct. updateProduct runs the network call on subHandler and posts list changes
 * to mainHandler, and onRestart repeats the fetch each time the activity comes back.
 */
package com.talrezo.alifenxi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.dailydata.BaseActivity;
import com.talrezo.dailydata.R;
import com.talrezo.dailydata.view.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;

public class DplusFunnelsListActivity extends BaseActivity {
	private DplusProductAdapter adapter;
	private boolean isLoading;
	private Button btnLogout;
	private TextView topTextTitle;
	private ImageView topLeftBack;
	private ListView messageList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	subLogTag = "MessageAct-";
        super.onCreate(savedInstanceState);
        reload();
    }
    
    
    public void reload() {
        setContentView(R.layout.domainlist);
        initView();
    }	
    public void initView() {
    	loadingDialog = new LoadingDialog(this);
    	// The dialog opened here is closed in the finally block of updateProduct, whatever the
    	// fetch outcome.
    	loadingDialog.show(R.string.default_loading_message);
    	LinearLayout linear = (LinearLayout)this.findViewById(R.id.rootViewSet);
    	linear.setBackgroundColor(getResources().getColor(R.color.Detailbgcolor));

 		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
 		topTextTitle.setText(R.string.funnel_name);
 		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
 		topLeftBack.setVisibility(View.VISIBLE);
 		topLeftBack.setOnClickListener(new View.OnClickListener() {

 			@Override
 			public void onClick(View v) {
 				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
 				finishDataActivity();
 			}
 		});
    	messageList = (ListView)this.findViewById(R.id.setting_list);
		adapter = new DplusProductAdapter(this);
		messageList.setAdapter(adapter);
		messageList.setVisibility(View.VISIBLE);
		messageList.setBackgroundColor(getResources().getColor(R.color.Detailbgcolor));
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reads the adapter's backing list directly, so each position maps to the same
				// index in that list.
				DplusProduct pro=adapter.list.get(position);
				
				Intent intent =  new Intent(DplusFunnelsListActivity.this,DplusFunnelDetailActivity.class);
	    		intent.putExtra("funnel_name", pro.getTitle());
	    		intent.putExtra("funnel_id", pro.getToken());
	    		startDataActivity(intent);
			}
		});
    	updateProduct();
    }

    @Override
    protected void onRestart() {
		super.onRestart();
		updateProduct();
	}
    
    private void updateProduct()
    {
    	subHandler.post(new Runnable() {
			public void run() {
				try {
					
					DplusNetManager netManager = new DplusNetManager();
					final ArrayList<DplusProduct> funnels = netManager.getFunnelsList(StatusManager.curent_projectid);
					if (funnels != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() 
							{
								// A non-empty result replaces the whole list; an empty one only
								// warns and keeps the rows already shown.
								if (funnels.size() > 0) {
									adapter.list.removeAll(adapter.list);
									adapter.list.addAll(funnels);
									adapter.notifyDataSetChanged();
								} 
								else {
									toast(R.string.warning_null_message);
								}
							}
						});
						
					} 
					else
					{
							// A null result shows the login warning and posts nothing, as an
							// IOException does.
							toast(R.string.login_warning_error_message);
					}
				}

				catch (IOException e) {

					toast(R.string.login_warning_error_message);

					e.printStackTrace();
				} finally {
					// Runs on the worker thread after the post is queued, so the dialog can close
					// before the rows appear.
					loadingDialog.dissmis();
				}
			}
		});
    }
    class DplusProductAdapter extends BaseAdapter
	{
		private Context ctx;
		private ArrayList<DplusProduct> list;
		
		public DplusProductAdapter(Context ctx)
		{
			this.ctx = ctx;
			list = new ArrayList<DplusProduct>();
		}		
		
		public void setListData(ArrayList<DplusProduct> allData)
		{
			this.list = allData;
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int index)
		{
			// An index at or past the end returns the first funnel instead of the requested one,
			// as long as the list has at least one element.
			return list.size() <= index ? list.get(0) : list.get(index);
		}

		@Override
		public long getItemId(int index)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new TextView is built for every row, and convertView is not reused.
			TextView textView = getGenericView();
			DplusProduct pro = (DplusProduct) getItem(position);
			textView.setText(pro.getTitle());
			return textView;
		}	
		
		 public TextView getGenericView() {
			 // Rows fill the width and are 120 pixels tall; text is left-aligned and vertically
			 // centred with an 86-pixel left padding.
			 AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
        			 AbsListView.LayoutParams.FILL_PARENT, 120);
	         TextView textView = new TextView(ctx);
	         textView.setLayoutParams(lp);
	         textView.setGravity(Gravity.CENTER_VERTICAL
	        			 | Gravity.LEFT);
	         textView.setPadding(86, 0, 0, 0);
	         textView.setBackgroundColor(Color.TRANSPARENT);
	         textView.setTextColor(getResources().getColor(R.color.fonecolor));
	         return textView;
	     }		
	}

	public enum DomainStatue{
		unSearch,unregister,register,unKown
	}
    
}
