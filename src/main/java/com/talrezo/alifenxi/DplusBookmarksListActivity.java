/*
 * Shows the current project's bookmarks as a list of title rows and opens a detail screen for a
 * tapped row. onCreate calls reload, which sets the layout and runs initView. initView shows a
 * loading dialog, wires the title, back button and list with its adapter, then calls
 * updateProduct. updateProduct fetches bookmarks for StatusManager.curent_projectid on subHandler
 * and posts the result to mainHandler, which refills the adapter's list in place and refreshes the
 * rows. onRestart repeats the fetch, so coming back to this screen reloads the list.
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

public class DplusBookmarksListActivity extends BaseActivity {
	public enum DomainStatue {
		unSearch,unregister,register,unKown
	}
	private ListView messageList;
	private boolean isLoading;
	private DplusProductAdapter adapter;

	private TextView topTextTitle;
	private Button btnLogout;
	private ImageView topLeftBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set while the base class's
		// onCreate runs.
		subLogTag = "MessageAct-";
		super.onCreate(savedInstanceState);
		reload();
	}
	/**
	 * Sets the layout again and rebuilds every view, the adapter and the listeners, then starts a
	 * new fetch through initView.
	 */
	public void reload() {
		setContentView(R.layout.domainlist);
		initView();
	}

	public void initView() {
		// The fetch's finally block dismisses this dialog whether the fetch succeeds, returns null
		// or throws.
		loadingDialog = new LoadingDialog(DplusBookmarksListActivity.this);
		loadingDialog.show(R.string.default_loading_message);
		LinearLayout linear = (LinearLayout) findViewById(R.id.rootViewSet);
		linear.setBackgroundColor(getResources().getColor(R.color.Detailbgcolor));

		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
		topTextTitle.setText(R.string.bookmarks_name);


		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				finishDataActivity();
			}
		});
		messageList = (ListView) findViewById(R.id.setting_list);
		adapter = new DplusProductAdapter(DplusBookmarksListActivity.this);
		messageList.setAdapter(adapter);
		messageList.setVisibility(View.VISIBLE);
		messageList.setBackgroundColor(getResources().getColor(R.color.Detailbgcolor));
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reads adapter.list directly; a row's position equals its list index because
				// getView draws rows in list order.
				DplusProduct pro = adapter.list.get(position);
				Intent intent = new Intent(DplusBookmarksListActivity.this,DplusBookDetailActivity.class);
				intent.putExtra("event_name",pro.getTitle());
				intent.putExtra("event_id",pro.getToken());
				startDataActivity(intent);
			}
		});

		updateProduct();
	}
	/**
	 * Refetches without showing the loading dialog again, although the fetch still calls dissmis
	 * when it ends.
	 */
	protected void onRestart() {
		super.onRestart();
		updateProduct();
	}
	
	/**
	 * The fetch fills this adapter's own list object in place, so the list the adapter reads stays
	 * the same object.
	 */
	class DplusProductAdapter extends BaseAdapter {
		private Context ctx;
		private ArrayList<DplusProduct> list;
		public DplusProductAdapter(Context ctx) {
			this.ctx = ctx;
			list = new ArrayList<DplusProduct>();
		}
		public void setListData(ArrayList<DplusProduct> allData) {
			list = allData;
		}

		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int index) {
			// An index at or past the end returns the first item instead of the requested one.
			if (list.size() <= index){
				return list.get(0);
			}
			return list.get(index);
		}
		@Override
		public long getItemId(int index) {
			// Every row reports id 0; the click listener works from position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so each call builds a new row view.
			TextView textView = getGenericView();
			DplusProduct pro = (DplusProduct) getItem(position);
			textView.setText(pro.getTitle());
			return textView;
		}
		public TextView getGenericView() {
			// Each row is full width and 120 pixels high, with its text 86 pixels from the left
			// edge.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 120);
			TextView textView = new TextView(ctx);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textView.setPadding(86, 0, 0, 0);
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setTextColor(getResources().getColor(R.color.fonecolor));
			return textView;
		}
	}
	private void updateProduct() {

		// The network call runs on subHandler's thread; only the list update is posted back to
		// mainHandler.
		subHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					DplusNetManager netManager = new DplusNetManager();
					final ArrayList<DplusProduct> bookmarks = netManager
							.getBookmarksList(StatusManager.curent_projectid);

					// A null result is handled like an IOException and shows the same error
					// message.
					if (bookmarks != null)	{
						mainHandler.post(new Runnable() {
							public void run() {
								// An empty result keeps the rows already shown and only shows a
								// warning.
								if(bookmarks.size() > 0)
								{
									// Removing the list from itself empties it, so the bookmarks
									// replace the old rows instead of being added after them.
									adapter.list.removeAll(adapter.list);
									adapter.list.addAll(bookmarks);
									adapter.notifyDataSetChanged();
								}
								else {
									toast(R.string.warning_null_message);
								}
							}
						});
					} else
						{toast(R.string.login_warning_error_message);}
				} catch (IOException e) {
					toast(R.string.login_warning_error_message);
					e.printStackTrace();
				}
				finally {
					loadingDialog.dissmis();
				}
			}
		});
	}
}
