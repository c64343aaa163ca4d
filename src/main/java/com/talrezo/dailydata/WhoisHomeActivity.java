/*
 * Home screen for domain WHOIS with two tabs, a search panel and a list of followed domains,
 * switched by visibility. A search accepts only letters and digits, appends the suffix chosen in
 * the spinner and opens DomainsListActivity with the result in "fromMain". The favourites list is
 * read from DomainManager when the adapter is built, when its tab is chosen, on every onResume and
 * after each unfollow, so changes made on the detail screen show on return. Tapping a favourite
 * opens WhoisDetailActivity with its link as "fromUrl". Each row's unfollow button removes the
 * domain locally and posts the server request to the background handler.
 */
package com.talrezo.dailydata;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrezo.dailydata.entity.Domain;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.DomainManager;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.sdk.dplus.Dplus;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class WhoisHomeActivity extends BaseActivity {
	
	/** 域名后缀 */
	private static final String domainSuffixes[] = { ".com", ".cn", ".com.cn",
			".gov", ".wang", };
	private Button btnSearchDomain;
	private Button btnMyFav;
	private LinearLayout linear_list;
	private LinearLayout linear_search;
	private EditText txtSearch;
	private Spinner spiSearch;
	private ArrayAdapter<String> adapter;
	private Button btnSearch;
	private ListView domainsList;
	private DimainHomeAdapter adapterlist;
	private TextView topTextTitle;
	private ImageView topLeftBack;
	private Context ctx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.whois_home);

		linear_list = (LinearLayout) findViewById(R.id.linear_list);
		linear_search = (LinearLayout) findViewById(R.id.linear_search);
		// The screen opens on the search panel; the favourites list stays hidden until its tab is
		// tapped.
		linear_list.setVisibility(View.GONE);
		
		//跟踪输入搜索关键字
		txtSearch = (EditText) findViewById(R.id.edit_whois);
		
		txtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			
			public void onFocusChange(View v, boolean hasFocus) {
				
				int len = txtSearch.getText().toString().length();
				
				// The typing event is recorded only when the field loses focus with some text in
				// it, not on each keystroke.
				if(!hasFocus && len > 0) {
					
					Dplus.track("输入搜索关键字", null);
				}
				
			}
		});
		btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean valid = true;
				String name = txtSearch.getText().toString().toLowerCase();
				// Any character that is neither a letter nor a digit rejects the whole name. For
				// example, "abc123" passes, while "my-site" fails at the '-'. Character.isLetter
				// also accepts non-ASCII letters.
				for (int i = 0; i < name.length(); i++) {
					if (Character.isDigit(name.charAt(i))
							|| Character.isLetter(name.charAt(i))) {
						continue;
					} else {
						valid = false;
						break;
					}
				}
				// An empty field also counts as invalid, because the loop accepts it without
				// finding a bad character.
				if (valid && name.length()!=0) {
					
					//调查用户搜索
					MobclickAgent.onEvent(Director.getApplicationContext(), "domain_search");
					
					//跟踪确认搜索
					Dplus.track("确认搜索", null);					

					Intent intent = new Intent(WhoisHomeActivity.this,
							DomainsListActivity.class);					
					// The suffix is read from the spinner at this moment; for example, "example"
					// with ".com.cn" selected sends "example.com.cn".
					intent.putExtra("fromMain", txtSearch.getText().toString().toLowerCase()
							+ spiSearch.getSelectedItem().toString());
					WhoisHomeActivity.this.startDataActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else {
					toast(R.string.whois_Alert_error);
				}
			}
		});

		btnSearchDomain = (Button) findViewById(R.id.btnSearchDomain);
		btnMyFav = (Button) findViewById(R.id.btnMyFav);

		// The two tab buttons mirror each other: the tapped one gets the selected background and
		// top-bar colour, and the other gets the normal background and gray.
		btnSearchDomain.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				btnSearchDomain.setBackgroundResource(R.drawable.tab_login_selected);
				btnSearchDomain.setTextColor(ctx.getResources().getColor(R.color.window_top));
				btnMyFav.setBackgroundResource(R.drawable.tab_login_normal);
				btnMyFav.setTextColor(ctx.getResources().getColor(R.color.gray));
				linear_list.setVisibility(View.GONE);
				linear_search.setVisibility(View.VISIBLE);

			}
		});

		btnMyFav.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				btnMyFav.setBackgroundResource(R.drawable.tab_login_selected);
				btnMyFav.setTextColor(ctx.getResources().getColor(R.color.window_top));
				btnSearchDomain.setBackgroundResource(R.drawable.tab_login_normal);
				btnSearchDomain.setTextColor(ctx.getResources().getColor(R.color.gray));
				linear_list.setVisibility(View.VISIBLE);
				linear_search.setVisibility(View.GONE);
				linear_list.setFocusableInTouchMode(true);
				linear_list.setClickable(true);
				domainsList.setClickable(true);
				linear_list.setFocusable(true);
				// Reloaded on every switch to this tab, so domains followed elsewhere appear.
				adapterlist.list = DomainManager.getInstance().getFavDomains();
				adapterlist.notifyDataSetChanged();
			}
		});

		spiSearch = (Spinner) findViewById(R.id.spinner_whois);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, domainSuffixes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spiSearch.setAdapter(adapter);
		spiSearch.setOnItemSelectedListener(new SpinnerSelectedListener());

		//初始化页面title
		topTextTitle = (TextView) findViewById(R.id.topTextTitle);
		topTextTitle.setText(R.string.whois_home_tilte);

		// 初始化返回
		topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);

		// 点击左上角返回按钮事件
		topLeftBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});

		this.findViewById(R.id.topLeftBackView).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						finishDataActivity();
						overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
					}
				});
		
		domainsList = (ListView) findViewById(R.id.domains_list);

		// adapterlist must exist before any tab click or onResume, since both of them write its
		// list.
		adapterlist = new DimainHomeAdapter(this);
		domainsList.setAdapter(adapterlist);

		domainsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The position indexes the adapter's current list, which each refresh keeps in
				// step with the rows shown.
				Domain dom = adapterlist.list.get(position);
				DataLog.debug("dom " + dom.getLink());

				Intent intent = new Intent(WhoisHomeActivity.this,
						WhoisDetailActivity.class);
				// The detail screen reads this link as its domain name.
				intent.putExtra("fromUrl", dom.getLink());
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
		});
	}

	/**
	 * 处理后缀的spinner事件
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// Only logs the suffix; the search reads the current selection straight from the
			// spinner.
			String domainSuffix = domainSuffixes[position];
			System.out.println(domainSuffix);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	@Override
	protected void onResume() {
		DataLog.debug("onResume");
		super.onResume();
		// Runs after returning from the detail screen, where the domain may have been followed or
		// unfollowed.
		adapterlist.list = DomainManager.getInstance().getFavDomains();
		adapterlist.notifyDataSetChanged();
	}

	// 列表适配器类
	class DimainHomeAdapter extends BaseAdapter {

		private Context ctx;
		private ArrayList<Domain> list;

		public DimainHomeAdapter(Context ctx) {
			this.ctx = ctx;
			// Starts from the stored favourites rather than from an empty list, so the list is
			// ready when its tab is first shown.
			list = DomainManager.getInstance().getFavDomains();
			adapter.notifyDataSetChanged();
		}

		public void setListData(ArrayList<Domain> allData) {
			list = allData;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int index) {
			return list.get(index);
		}

		public long getItemId(int index) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			LayoutInflater mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewHolder viewHolder;
			OnClick onClick;
			// The row's OnClick is kept under the button's id as a tag key, so a recycled row
			// reuses its listener. setPosition below then rebinds it to the row now shown; without
			// that call, a tap would act on the row's old position.
			if (convertView == null) {

				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.domain_follow_row,
						null);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.item_title);

				viewHolder.btn_unfollow = (Button) convertView
						.findViewById(R.id.btn_unFav);
				onClick = new OnClick();
				viewHolder.btn_unfollow.setOnClickListener(onClick);
				convertView.setTag(viewHolder);
				convertView.setTag(viewHolder.btn_unfollow.getId(), onClick);

			} else {

				viewHolder = (ViewHolder) convertView.getTag();
				onClick = (OnClick) convertView.getTag(viewHolder.btn_unfollow.getId());
			}

			onClick.setPosition(position);

			Domain info = (Domain) getItem(position);
			if (info != null) {

				viewHolder.title.setText(info.getLink());
			}

			return convertView;
		}

		/**
		 * One listener per row view; its position changes as the row is recycled, so it looks up
		 * the domain at click time.
		 */
		class OnClick implements View.OnClickListener {

			int position;

			public void setPosition(int position) {
				this.position = position;
			}

			public void onClick(View v) {
				Domain info = (Domain) getItem(position);
				final String strDomain = info.getLink();
				int count = DomainManager.getInstance().getFavDomainCount(strDomain);
				// A zero count means the domain is no longer a favourite, and the tap does
				// nothing.
				if (count > 0) {
					DomainManager.getInstance().cancelFavDomains(strDomain);
					// 网络请求放在子线程中
					subHandler.post(new Runnable() {

						public void run() {
							NetManager netManager = new NetManager();
							netManager.unfollowDomain(strDomain);
						}
					});

					// The list is reloaded from the manager after the local removal, so the row
					// disappears at once while the server request may still be running.
					adapterlist.list = DomainManager.getInstance().getFavDomains();
					adapterlist.notifyDataSetChanged();
					MobclickAgent.onEvent(Director.getApplicationContext(), "domain_unfollow");
					toast(R.string.whois_title_quxiaoGuanzhu_success);
				}
			}
		}
	}

	/**
	 * Cache of one favourites row's views, stored as the row's default tag.
	 */
	public final class ViewHolder {
		public TextView title;
		public Button btn_unfollow;
	}
}
