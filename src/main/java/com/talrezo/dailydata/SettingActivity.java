/*
 * Shows the settings screen as a list of labelled icon rows, where the labels come from a string
 * array and the icons from a table of drawables matched to rows by position. onCreate inflates the
 * layout and calls initView, which wires the header, the back arrow, the adapter and the row click
 * listener. Tapping a row records an analytics event and opens a sub-screen, except the fifth row,
 * which runs a throttled manual version check. That check is posted to subHandler, and if an
 * update URL is found, a confirm dialog is built in a runnable posted to mainHandler; confirming
 * opens the URL with a view intent.
 */
package com.talrezo.dailydata;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataNetUtils;
import com.talrezo.sdk.dplus.Dplus;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingActivity extends BaseActivity {

	private View topView;
	private ImageView topLeftBack;
	private ListView settingListView;
	private TextView topTextTitle;

	/**
	 * Filled in initView and read by getView by row position, so it needs at least as many entries
	 * as the setList array has rows.
	 */
	int[] icons;
	private boolean noNetworkDetected = false;
	/**
	 * Time in milliseconds of the last accepted version check; it starts at 0, so the first tap
	 * always passes both throttle tests.
	 */
	long checkDate = 0L;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		subLogTag = "setAct-";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		initView();
	}

	/**
	 * Inflates the layout again and reruns initView, so every view field, the icon table and the
	 * adapter are replaced by new instances.
	 */
	public void reload() {
		DataLog.debug("reload.... ");
		setContentView(R.layout.setting);
		initView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key finishes directly, without the right-slide transition that the
		// top-left arrow plays.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DataLog.info(subLogTag + "onKeyDown:KEYCODE_BACK");
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	public void initView() {
		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
		topTextTitle.setText(R.string.title_setting);

		settingListView = (ListView) findViewById(R.id.setting_list);
		/**
		 * 增加返回按钮
		 */
		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes through finishDataActivity and then sets the slide-out animation for
				// leaving this screen.
				SettingActivity.this.finishDataActivity();
				SettingActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});

		// Order matters: row 0 gets set1, row 5 gets set6.
		icons = new int[] { R.drawable.set1, R.drawable.set2, R.drawable.set3, R.drawable.set4, R.drawable.set5, R.drawable.set6};
		String[] items = getResources().getStringArray(R.array.setList);
		ArrayList<String> itemArrayList = new ArrayList<String>();
		for (int i = 0; i < items.length; i++) {
			itemArrayList.add(items[i]);
		}
		// The adapter keeps this list as its data, so the rows appear in the same order as the
		// string array.
		SetListAdapter listAdapter = new SetListAdapter(this, itemArrayList);

		settingListView.setAdapter(listAdapter);
		settingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				HashMap<String, Object> dplusMap = new HashMap<String, Object>();
				// Cases 0 to 3 and 5 only choose an Intent and break to the shared startActivity
				// below; case 4 returns early because it opens nothing here.
				switch (position) {
				case 0:
					dplusMap.put("设置选项", "排序方式");
					Dplus.track("应用设置", dplusMap);
					intent = new Intent(SettingActivity.this, AccountManagerActivity.class);
					break;
				case 1:
					dplusMap.put("设置选项", "立即同步");
					Dplus.track("应用设置", dplusMap);
					intent = new Intent(SettingActivity.this, PasswordSettingActivity.class);
					break;
				case 2:
					dplusMap.put("设置选项", "查看模式");
					Dplus.track("应用设置", dplusMap);
					intent = new Intent(SettingActivity.this, PushSettingActivity.class);
					break;
				case 3:// 点击提意见
					Dplus.track("点击提意见", null);
					intent = new Intent(SettingActivity.this, FeedbackActivity.class);
					break;
				case 4:// 检查新版本
					// Two windows measured from the last accepted check: a tap within 3 s is
					// ignored silently, a tap between 3 and 10 s only shows a toast. For example,
					// with checkDate at 100000, a tap at 101500 does nothing, one at 106000
					// toasts, and one at 111000 runs the check.
					if (System.currentTimeMillis() - checkDate < 3000) {
						return;
					}

					if (System.currentTimeMillis() - checkDate < 10000) {
						toast(R.string.check_timeout_info_message);
						return;
					}
					// Updated only once a check is accepted, so repeated rejected taps do not push
					// the window forward.
					checkDate = System.currentTimeMillis();

					subHandler.post(new Runnable() {

						@Override
						public void run() {
							try {
								// A network state of 0 is handled as no connection, and the check
								// stops with a toast.
								if (DataNetUtils.getNetworkState(Director.getApplicationContext()) == 0) {
									toast(R.string.check_no_net_message2);
									noNetworkDetected = true;
								} else {
									NetManager netManager = new NetManager();
									// checkVersion may throw IOException, which is handled by the
									// catch below; its outcome is read back through the
									// StatusManager fields.
									netManager.checkVersion(NetManager.MANUAL_CHECK);

									// A non-null download URL after the check is the signal to
									// offer the update; otherwise the no-new-version toast is
									// shown.
									if (StatusManager.current_download_url != null) {
										mainHandler.post(new Runnable() {

											@Override
											public void run() {
												// SettingActivity.this is used as the dialog context
												// because the enclosing this is the runnable.
												android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SettingActivity.this);
												builder.setMessage(StatusManager.current_download_describe);
												builder.setTitle(R.string.set_checkversion);
												builder.setPositiveButton(R.string.title_sure, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														MobclickAgent.onEvent(Director.getApplicationContext(), "manual_checkversion");

														DataLog.debug("StatusManager.current_download_url " + StatusManager.current_download_url);
														// The stored URL is parsed and opened with
														// ACTION_VIEW, so whichever installed app handles
														// that URL shows it.
														Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(StatusManager.current_download_url));
														startActivity(in);
													}
												});
												builder.setNegativeButton(R.string.title_cancle, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														MobclickAgent.onEvent(Director.getApplicationContext(), "cancel_manual_checkversion");
													}
												});
												android.app.AlertDialog dialog = builder.create();
												dialog.show();
											}
										});
									} else {
										toast(R.string.check_version_message2);
									}
								}
							} catch (IOException e) {
								// The exception is forwarded to the main handler as MSG_EXCEPTION
								// for BaseActivity to handle.
								sendMainHandlerMessage(MSG_EXCEPTION, e);
								e.printStackTrace();
							}
						}
					});

					return;
				case 5:
					// This entry starts a timed event instead of sending a one-off track call.
					Dplus.timeEvent("查看操作指南");
					intent = new Intent(SettingActivity.this, AboutActivity.class);
					break;
				default:
					break;
				}

				// Shared exit for every case that breaks out of the switch: opens the chosen
				// screen with the left-slide transition.
				startActivity(intent);
				SettingActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

	}

	/**
	 * Caches a row's icon and title views in the row's tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView icon;
		public TextView title;
	}

	class SetListAdapter extends BaseAdapter {

		private Context ctx;
		private ArrayList<String> myList;

		public SetListAdapter(Context ctx, ArrayList<String> allData) {
			this.ctx = ctx;
			this.myList = allData;
		}

		public void setListData(ArrayList<String> allData) {
			myList = allData;
		}

		@Override
		public int getCount() {
			return myList.size();
		}

		@Override
		public Object getItem(int index) {
			return myList.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The item id is just the row position.
			return index;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null convertView means a new row: it is inflated and its holder is stored in the
			// tag; a recycled row reads its holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.set_list_row, null);

				holder.title = (TextView) convertView.findViewById(R.id.item_title);
				holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(myList.get(position));
			// The icon comes from the outer activity's icons table at the same position as the
			// title.
			holder.icon.setImageDrawable(ctx.getResources().getDrawable(icons[position]));

			return convertView;
		}
	}
}
