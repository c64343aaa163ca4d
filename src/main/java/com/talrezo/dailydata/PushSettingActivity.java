/*
 * Shows the user's push notification settings as a list of on/off toggles. Rows come from
 * PushSettingManager's local copy. When it has none, checkData registers with Agoo if needed,
 * fetches the list from the network through subHandler and rebuilds the adapter through
 * mainHandler. Each toggle writes open_flag and clears sync_flag locally, and onPause asks the
 * manager to sync the local settings.
 */
package com.talrezo.dailydata;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.dailydata.entity.PushSetting;
import com.talrezo.dailydata.manager.AgooManager;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.PushSettingManager;
import com.talrezo.dailydata.manager.UserManager;
import com.talrezo.dailydata.utils.DataLog;
import com.taobao.agoo.TaobaoRegister;

import java.util.ArrayList;

public class PushSettingActivity extends BaseActivity {
	private Context ctx;
	private ListView pushListView;
	private View topView;

	private PushSettingManager pushManager;
	private PushListAdapter adapter;

	private TextView topTextTitle;
	private ImageView topLeftBack;
	private UserManager userManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ctx = this;
		// Set before super.onCreate, so the tag is already in place while the base class's
		// onCreate runs.
		subLogTag="PushSettingAct-";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_push);
		userManager = new UserManager();
		pushManager = new PushSettingManager();
		initView();
	}

	public void initView() {
		topView = findViewById(R.id.topView);

		pushListView = (ListView) findViewById(R.id.pushList);
		// Shows whatever is stored locally first; checkData may replace this adapter after a
		// download.
		adapter = new PushListAdapter(this);
		pushListView.setAdapter(adapter);

		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
		topTextTitle.setText(R.string.set_push_manager);

		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		// The back image and its surrounding view both close the screen with the same slide-out
		// animation.
		View topLeftBackView = findViewById(R.id.topLeftBackView);
		topLeftBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		checkData();
	}

	private void checkData() {
		// Nothing is fetched when local settings already exist.
		if (!pushManager.hasData()) {
			subHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!TaobaoRegister.isRegistered(ctx)) {
						AgooManager.registerAgoo(Director.getApplicationContext());
					}
					NetManager netManager = new NetManager();
					boolean success = netManager.getPushList();
					if (success) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// A fresh adapter is built so the settings are re-read from
								// pushManager after the fetch. On failure nothing changes and the
								// list keeps its earlier rows.
								adapter = new PushListAdapter(ctx);
								pushListView.setAdapter(adapter);
								adapter.notifyDataSetChanged();

							}
						});
					}
				}
			});
		}
	}

	class PushListAdapter extends BaseAdapter {
		private Context ctx;
		private ArrayList<PushSetting> myList;

		public PushListAdapter(Context ctx) {
			this.ctx = ctx;
			myList = pushManager.getPushSetting();
		}

		@Override
		public int getCount() {
			DataLog.debug("mylist " + myList.size());
			return myList.size();
		}

		@Override
		public Object getItem(int position) {
			return myList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.set_push_row, null);
				holder.title = (TextView) convertView.findViewById(R.id.pushTitle);
				holder.desc = (TextView) convertView.findViewById(R.id.pushDesc);
				holder.btn = (Button) convertView.findViewById(R.id.tglOffOn);
				holder.btn.setTag(Boolean.valueOf(true));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final PushSetting push = myList.get(position);
			holder.title.setText(push.getTitle());
			holder.desc.setText(push.getDesc());
			// the button tag mirrors the current on/off state of this row
			if ("1".equals(push.getOpenFlag())) {
				holder.btn.setBackgroundResource(R.drawable.butn_open);
				holder.btn.setTag(Boolean.TRUE);
			} else {
				holder.btn.setBackgroundResource(R.drawable.butn_close);
				holder.btn.setTag(Boolean.FALSE);
			}
			// A new listener is set on each getView call, so it captures the push object for the
			// row's current position.
			holder.btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the row's state as of the last render or click. Example:
					// openFlag "1" gives tag TRUE; a click writes open_flag "0" and sets the model
					// to "0" and the tag to FALSE, so the next click turns it back on.
					boolean isOffOn = ((Boolean) v.getTag()).booleanValue();
					if (!isOffOn) {
						((Button) v).setBackgroundResource(R.drawable.butn_open);
						pushManager.updatePushSetting(push.getRowId(), "open_flag", "1");
					} else {
						((Button) v).setBackgroundResource(R.drawable.butn_close);
						pushManager.updatePushSetting(push.getRowId(), "open_flag", "0");
					}
					// sync_flag is set to "0" on every toggle, in either direction.
					pushManager.updatePushSetting(push.getRowId(), "sync_flag", "0");
					// The in-memory model is updated too, so a recycled row redrawn by getView
					// shows the new state.
					push.setOpenFlag(isOffOn ? "0" : "1");
					v.setTag(Boolean.valueOf(!isOffOn));
				}
			});
			return convertView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every pause queues a sync of the local settings on subHandler.
		subHandler.post(new Runnable() {
			@Override
			public void run() {
				pushManager.syncLoaclSetting();
			}
		});
	}

	public final class ViewHolder {
		public TextView title;
		public TextView desc;
		public Button btn;
	}
}
