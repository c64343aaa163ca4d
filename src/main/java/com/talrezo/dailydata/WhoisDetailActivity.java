/*
 * Shows the WHOIS fields of one domain, whose name arrives in the "fromUrl" extra, and lets the
 * user follow or unfollow it. Building the adapter starts the lookup on the background handler. On
 * success it swaps in DomainManager's domainDetail list on the main handler and closes the loading
 * dialog that initView opened. The follow button checks the favourite count in DomainManager and
 * updates that local store first. It then posts the matching follow or unfollow request to the
 * background handler and flips its own look. MyCanvas draws a grid of lines sized from the display
 * width.
 */
package com.talrezo.dailydata;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.dailydata.entity.Domain;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.DomainManager;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

public class WhoisDetailActivity extends BaseActivity {

	private String strDomain;
	private DomainManager domainManager;
	private DimainDetailAdapter adapter;
	private ListView detail_list;
	private TextView topTextTitle;
	private ImageView topLeftBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// The caller must supply "fromUrl", since both the title and the lookup use this name;
		// getExtras() returns null when the intent carries no extras.
		strDomain = extras.getString("fromUrl");

		domainManager = DomainManager.getInstance();
		setContentView(R.layout.domain_detail);
		// 初始化页面title
		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
		topTextTitle.setText(strDomain);
		// initView must run after setContentView, because it looks up detail_list and builds the
		// adapter that starts the network lookup.
		initView();

		// 初始化返回
		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);

		// 点击左上角返回按钮事件
		topLeftBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		// The wider back area repeats the icon's action, so either tap closes the screen with the
		// same slide-out animation.
		this.findViewById(R.id.topLeftBackView).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finishDataActivity();
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_right_out);
					}
				});

		// 为关注按钮设置动作
		Button btnFav = (Button) findViewById(R.id.btn_Fav);
		btnFav.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// A count of 0 means the domain is not yet a favourite, so this click follows it;
				// any positive count makes the click unfollow instead.
				int count = domainManager.getFavDomainCount(strDomain);
				if (count == 0) {

					// 关注
					domainManager.addFavDomain(adapter.list);
					// The local favourite is recorded before the request is posted, so later count
					// checks see the change while the follow request is still waiting on the
					// background handler.
					subHandler.post(new Runnable() {

						public void run() {
							// domainDetail is read when the runnable runs, not when it is posted.
							Domain domainFollow = domainManager.getDomainInfo(
									domainManager.domainDetail, strDomain);
							NetManager netManager = new NetManager();
							netManager.followDomain(domainFollow,
									StatusManager.current_user);
						}
					});

					Button btn = (Button) v;
					btn.setBackgroundResource(R.drawable.whois__detail_unfollowbutton);
					btn.setText(R.string.whois_title_quxiaoGuanzhu);
					btn.setTextColor(Color.GRAY);

					MobclickAgent.onEvent(Director.getApplicationContext(),
							"domain_follow");

					toast(R.string.whois_title_Guanzhu_success);
				} else {
					// 取消关注
					domainManager.cancelFavDomains(strDomain);
					subHandler.post(new Runnable() {

						public void run() {
							NetManager netManager = new NetManager();
							netManager.unfollowDomain(strDomain);
						}
					});
					MobclickAgent.onEvent(Director.getApplicationContext(),
							"domain_unfollow");
					toast(R.string.whois_title_quxiaoGuanzhu_success);
					Button btn = (Button) v;
					btn.setBackgroundResource(R.drawable.whois__detail_followbutton);
					btn.setText(R.string.whois_title_Guanzhu);
					btn.setTextColor(Color.WHITE);
				}
			}
		});

		// This second unfollow button starts hidden. Its handler acts only when the domain is
		// already a favourite, and it leaves btnFav's look unchanged.
		Button btnunFav = (Button) findViewById(R.id.btn_unFav);
		btnunFav.setVisibility(View.GONE);
		btnunFav.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				int count = domainManager.getFavDomainCount(strDomain);
				if (count > 0) {
					domainManager.cancelFavDomains(strDomain);
					subHandler.post(new Runnable() {

						public void run() {
							NetManager netManager = new NetManager();
							netManager.unfollowDomain(strDomain);
						}
					});
					MobclickAgent.onEvent(Director.getApplicationContext(),
							"domain_unfollow");
					toast(R.string.whois_title_quxiaoGuanzhu_success);
				}
			}
		});

		// 判断是否已经关注此域名
		int count = domainManager.getFavDomainCount(strDomain);
		if (count > 0) {
			btnFav.setBackgroundResource(R.drawable.whois__detail_unfollowbutton);
			btnFav.setText(R.string.whois_title_quxiaoGuanzhu);
			btnFav.setTextColor(Color.GRAY);
		} else {
			btnFav.setBackgroundResource(R.drawable.whois__detail_followbutton);
			btnFav.setText(R.string.whois_title_Guanzhu);
			btnFav.setTextColor(Color.WHITE);
		}
	}

	public void initView() {
		// The dialog is shown before the adapter is built, because the adapter's constructor
		// starts the lookup that dismisses it.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show(R.string.default_loading_message);

		detail_list = (ListView) findViewById(R.id.detail_list);
		adapter = new DimainDetailAdapter(this);
		detail_list.setAdapter(adapter);
		detail_list.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts with an empty list, so getCount returns 0 until the fetch succeeds and the
	 * main-handler post replaces the list.
	 */
	class DimainDetailAdapter extends BaseAdapter {

		private Context ctx;
		private ArrayList<Domain> list;

		public DimainDetailAdapter(Context ctx) {
			this.ctx = ctx;
			list = new ArrayList<Domain>();
			// The fetch runs on subHandler, and only the list swap and notifyDataSetChanged are
			// posted back to mainHandler. On a false result or an IOException, the error toast is
			// shown, the dialog is dismissed and the list stays empty.
			subHandler.post(new Runnable() {

				public void run() {
					try {
						NetManager netManager = new NetManager();
						boolean isSuccess = netManager.getDomain(strDomain);
						if (isSuccess) {
							mainHandler.post(new Runnable() {

								public void run() {
									// The adapter now refers to the manager's domainDetail list
									// itself; this assignment makes no copy.
									list = domainManager.domainDetail;
									adapter.notifyDataSetChanged();
									loadingDialog.dissmis();
								}
							});
						} else {
							toast(R.string.login_warning_error_message);
							loadingDialog.dissmis();
						}
					} catch (IOException e) {
						toast(R.string.login_warning_error_message);
						loadingDialog.dissmis();
						e.printStackTrace();
					}
				}
			});
		}

		public void setListData(ArrayList<Domain> allData) {
			list = allData;
		}

		public int getCount() {
			DataLog.debug("-----" + list.size());
			return list.size();
		}

		public Object getItem(int index) {
			return list.get(index);
		}

		public long getItemId(int index) {
			// Every row reports id 0, so rows are addressed by position only.
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			LayoutInflater mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder viewHolder;
			// Rows are recycled: a new row is inflated and its three views are cached in a
			// ViewHolder tag, while a reused row takes them back from that tag.
			if (convertView == null) {

				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.domain_detail_row,
						null);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.item_title);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.item_content);
				viewHolder.img = (ImageView) convertView
						.findViewById(R.id.imgLogo);

				convertView.setTag(viewHolder);

			} else {

				viewHolder = (ViewHolder) convertView.getTag();
			}

			Domain info = (Domain) getItem(position);
			if (info != null) {

				viewHolder.title.setText(info.getDLname());
				viewHolder.content.setText(info.getDLvalue());

				// The row type only picks the icon; a type not listed here shows none.
				if (info.getDLtype().equals("name")) {

					viewHolder.img
							.setBackgroundResource(R.drawable.whois__detail_ower);

				} else if (info.getDLtype().equals("email")) {

					viewHolder.img
							.setBackgroundResource(R.drawable.whois__detail_email);

				} else if (info.getDLtype().equals("registrar")) {

					viewHolder.img
							.setBackgroundResource(R.drawable.whois__detail_registrar);

				} else if (info.getDLtype().equals("created")) {

					viewHolder.img
							.setBackgroundResource(R.drawable.whois__detail_create);

				} else if (info.getDLtype().equals("expires")) {

					viewHolder.img
							.setBackgroundResource(R.drawable.whois__detail_expires);

				} else if (info.getDLtype().equals("dstatus")) {

					viewHolder.img
							.setBackgroundResource(R.drawable.whois__detail_statues);

				} else if (info.getDLtype().equals("dnsinfo")) {

					viewHolder.img
							.setBackgroundResource(R.drawable.whois__detail_dns);

				} else {
					// Clearing to 0 matters for recycled rows, which would otherwise keep the
					// previous row's icon.
					viewHolder.img.setBackgroundResource(0);
				}
			}

			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView title;
		public TextView content;
		public ImageView img;
	}

	// canvas绘制外框
	public class MyCanvas extends View {
		Paint paint = new Paint();

		public MyCanvas(Context context) {
			super(context);
			paint.setColor(Color.GRAY);
			paint.setStrokeJoin(Paint.Join.ROUND); // 设置绘制时各图形的结合方式，如平滑效果等
			paint.setStrokeCap(Paint.Cap.ROUND); // 设置笔刷的图形样式为圆形
			paint.setStrokeWidth(3); // 设置画笔的宽度
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.TRANSPARENT);
			WindowManager wm = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			// Example: on a 1080-pixel display, width is 1075 and space is 1071.
			int width = wm.getDefaultDisplay().getWidth() - 5;
			int height = 940;
			int space = width - 4;

			int vertz = 140;
			int hortz = 2;

			// Each pass draws one horizontal line at y = 140, 300, 460, 620, 780, 940 and one
			// vertical line from y 140 to 940. On a 1080 display the vertical lines sit at x = 2,
			// 1073, 2144 and so on, so only the first two fall within the width.
			for (int i = 0; i < 6; i++) {
				canvas.drawLine(2, vertz, width, vertz, paint); // 平行线
				canvas.drawLine(hortz, 140, hortz, height, paint);
				vertz += 160;
				hortz += space;
			}

		}
	}
}
