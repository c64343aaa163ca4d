/*
 * Shows the signed-in user's Dplus projects as a plain text list and hands a tapped project on to
 * DplusProjectHomeActivity. initView builds the views and adapter, then updateProduct fetches the
 * list on subHandler and fills the adapter on mainHandler; onRestart fetches again. Logout, and a
 * fetch that fails with error "27", both clear the stored token and reopen DplusLoginActivity with
 * the "show" extra, so the next login comes back here. Every way out of the screen clears the
 * shared user name, sending a Dplus.track first when the demo account was in use.
 */
package com.talrezo.alifenxi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.talrezo.dailydata.manager.PreferenceManager;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.view.LoadingDialog;
import com.talrezo.sdk.dplus.Dplus;

import java.io.IOException;
import java.util.ArrayList;

public class DplusProductListActivity extends BaseActivity {

	/**
	 * Adapter over an in-memory list of DplusProduct; updateProduct changes this list directly
	 * through the field rather than through setListData.
	 */
	class DplusProductAdapter extends BaseAdapter {
		private ArrayList<DplusProduct> list;

		private Context ctx;

		public DplusProductAdapter(Context c) {
			ctx = c;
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
			// An index past the end returns the first item instead, e.g. index 5 on a 3-item list
			// gives item 0.
			if (list.size() <= index) {
				return list.get(0);
			}
			return list.get(index);
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is built on every call; convertView is not reused.
			TextView textView = getGenericView();
			DplusProduct pro = (DplusProduct) getItem(position);
			textView.setText(pro.getTitle());

			return textView;
		}

		public TextView getGenericView() {
			// Layout parameters for the list row
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 120);

			TextView textView = new TextView(ctx);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Set the text starting position
			textView.setPadding(86, 0, 0, 0);
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setTextColor(getResources().getColor(R.color.fonecolor));
			return textView;
		}
	}

	private DplusProductAdapter adapter;

	private Button btnLogout;

	private TextView topTextTitle;
	private ImageView topLeftBack;

	private ListView messageList;

	/**
	 * Rebuilds the whole screen: a new layout, a new adapter and a fresh fetch.
	 */
	public void reload() {
		setContentView(R.layout.domainlist);
		this.initView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the tag is already in place while BaseActivity's onCreate
		// runs.
		this.subLogTag = "MessageAct-";
		super.onCreate(savedInstanceState);
		this.reload();
	}

	public enum DomainStatue {
		unSearch, unregister, register, unKown
	}

	public void initView() {
		loadingDialog = new LoadingDialog(this);
		// Dismissed in updateProduct's finally block, whatever the fetch outcome.
		loadingDialog.show(R.string.default_loading_message);

		LinearLayout ln = (LinearLayout) findViewById(R.id.rootViewSet);
		ln.setBackgroundColor(getResources().getColor(R.color.Detailbgcolor));
		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
		topTextTitle.setText(R.string.Dplus_name);
		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				finishDataActivity();
				// The "Demo" name comes from the login screen's demo path; the user name is
				// cleared right after, so this check must come first.
				if (StatusManager.current_user.getUsername()
						.equals("Demo")) {
					Dplus.track("添加日程", null);
				}
				DataLog.debug("---"+StatusManager.current_user.getUsername());
				StatusManager.current_user.setUsername("");
			}
		});

		btnLogout = (Button) findViewById(R.id.topRightMessageClear);
		btnLogout.setText(R.string.btnlogout);
		btnLogout.setVisibility(View.VISIBLE);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only acts when a token is held. The empty token is written to preferences so a
				// restart does not reuse it, and "show" = "1" makes the next login return to this
				// list.
				if (StatusManager.current_user.getToken().length() > 0) {
					StatusManager.current_user.setToken("");
					PreferenceManager.writeSharedPreferences(
							StatusManager.preference_token,
							StatusManager.current_user.getToken());
					Intent intent = new Intent(DplusProductListActivity.this,
							DplusLoginActivity.class);
					intent.putExtra("show", "1");
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);
					startDataActivity(intent);
					finishDataActivity();
					if (StatusManager.current_user.getUsername()
							.equals("Demo")) {
						Dplus.track("添加日程", null);
					}
					DataLog.debug("---"+StatusManager.current_user.getUsername());
					StatusManager.current_user.setUsername("");
				}
			}
		});

		this.messageList = (ListView) this.findViewById(R.id.setting_list);
		adapter = new DplusProductAdapter(this);
		messageList.setAdapter(adapter);
		messageList.setVisibility(View.VISIBLE);
		messageList.setBackgroundColor(getResources().getColor(
				R.color.Detailbgcolor));
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads adapter.list directly by position. The product's token becomes
				// StatusManager.curent_projectid, and its project URL goes to the next screen as
				// the "project_url" extra it requires.
				DplusProduct pro = adapter.list.get(position);
				StatusManager.curent_projectid = pro.getToken();
				Intent intent = new Intent(DplusProductListActivity.this,
						DplusProjectHomeActivity.class);
				intent.putExtra("project_url", pro.getProject_url());
				startDataActivity(intent);
			}
		});
		this.updateProduct();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Refetches when the user comes back from a project screen, so the list stays current.
		this.updateProduct();
	}

	/**
	 * Three outcomes: a non-empty list replaces the adapter's contents, and an empty list shows a
	 * warning. A null list is handled by the error code left on StatusManager.current_user, where
	 * "27" forces a fresh login and anything else shows the login error.
	 */
	private void updateProduct() {
		subHandler.post(new Runnable() {
			public void run() {
				try {

					DplusNetManager netManager = new DplusNetManager();
					ArrayList<DplusProduct> projects = netManager.getProjectList();
					if (projects != null) {
						mainHandler.post(new Runnable() {
							public void run() {
								if (projects.size() > 0) {
									// Clears the list in place, so the adapter keeps the same list
									// object that the click handler reads.
									adapter.list.removeAll(adapter.list);
									adapter.list.addAll(projects);
									adapter.notifyDataSetChanged();
								} else {
									toast(R.string.warning_error_message);
								}
							}
						});

					} else {
						mainHandler.post(new Runnable() {
							public void run() {
								if (StatusManager.current_user
										.getErrorInfomation().equals("27")) {
									StatusManager.current_user
											.setErrorInfomation("");
									StatusManager.current_user.setToken("");
									PreferenceManager
											.writeSharedPreferences(
													StatusManager.preference_token,
													StatusManager.current_user
															.getToken());
									Intent intent = new Intent(
											DplusProductListActivity.this,
											DplusLoginActivity.class);
									intent.putExtra("show", "1");
									overridePendingTransition(
											R.anim.push_right_in,
											R.anim.push_right_out);
									startDataActivity(intent);
									finishDataActivity();
								} else {
									toast(R.string.login_warning_error_message);
								}
							}
						});

					}
				} catch (IOException e) {
					toast(R.string.login_warning_error_message);
					e.printStackTrace();
				} finally {
					loadingDialog.dissmis();
				}
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key repeats the back button's demo tracking and name clearing, then still
		// passes the key to super for the normal back behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (StatusManager.current_user.getUsername().equals("Demo")) {
				Dplus.track("添加日程", null);
			}
			DataLog.debug("---"+StatusManager.current_user.getUsername());
			StatusManager.current_user.setUsername("");
		}
		return super.onKeyDown(keyCode, event);
	}

}
