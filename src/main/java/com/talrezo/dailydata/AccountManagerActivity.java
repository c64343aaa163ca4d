/*
 * Lists the saved accounts that UserManager.getDefaultUsers loads and lets the user delete them. A
 * top-right button toggles the mEdit flag, which getView reads to show or hide each row's delete
 * icon. A delete first removes the row from the adapter's list on the UI thread. It then posts the
 * stored delete and the push unbind to the base class's background handler. A short delayed
 * main-thread task then chooses between the list and the empty placeholder.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.manager.AgooManager;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.UserManager;
import com.talrezo.dailydata.utils.DataLog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 *用来管理用户数据,用户界面操作。
 */
public class AccountManagerActivity extends BaseActivity{

	private ImageView topLeftBack;//对应顶部按钮
	private TextView topTextTitle;
	private Button topBtnEdit;
	private ListView userListView;//用于显示用户列表
	private LinearLayout listLayout;
	private LinearLayout emptyLayout;
	private AccountListAdapter acountListAdapter;
	private boolean mEdit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		subLogTag = "AccountManagerAct-";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_account_manager);
		initView();
	}
	
	public void initView(){
		listLayout = (LinearLayout)findViewById(R.id.user_content);
		emptyLayout = (LinearLayout)findViewById(R.id.empty_content);
		topTextTitle = (TextView)findViewById(R.id.topTextTitle);
		topTextTitle.setText(R.string.title_set_user);
		//顶部右按钮
		topBtnEdit = (Button)findViewById(R.id.topRightButtonAccount);
		// The tag holds what the next click does: true means enter edit mode. It is flipped after
		// every click, so the button text and mEdit alternate.
		topBtnEdit.setTag(true);
		topBtnEdit.setVisibility(View.VISIBLE);
		topBtnEdit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				boolean isEdit = (Boolean)v.getTag();
				if(isEdit)
				{
					topBtnEdit.setText(R.string.title_cancle);
					mEdit = true;
				} else {
					topBtnEdit.setText(R.string.title_edit);
					mEdit = false;
				}
				topBtnEdit.setTag(!isEdit);
				// Invalidating and then refreshing makes every visible row rebind, so the delete
				// icons follow the new mEdit value.
				acountListAdapter.notifyDataSetInvalidated();
				acountListAdapter.notifyDataSetChanged();
			}
			
		});

		//顶部左按钮
		topLeftBack=(ImageView)findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		
		//顶部左按钮
		findViewById(R.id.topLeftBackView).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});

		//传递用户数据，查询用户列表
		userListView = (ListView)findViewById(R.id.account_manager_list);
		acountListAdapter = new AccountListAdapter(AccountManagerActivity.this);
		// Calls size() before the emptiness check below, so the list from getDefaultUsers must not
		// be null here.
		DataLog.debug("acountListAdapter list: " + acountListAdapter.getListData().size());
		// With no accounts, the list and the edit button are hidden and only the placeholder
		// shows. The adapter is attached only when there is data.
		if(acountListAdapter.getListData() == null
				|| acountListAdapter.getListData().size() == 0)
		{
			listLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			topBtnEdit.setVisibility(View.GONE);
		} else {
			topBtnEdit.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			userListView.setAdapter(acountListAdapter);
		}
		
	}
	
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	final class HolderView {
		TextView textViewSiteTitle;
		TextView textViewUserTitle;
		ImageView imageViewDelete;
	}
	/**
	 * Backs the list with the accounts loaded in the constructor. Deletes remove items from this
	 * same list, so getCount follows them at once.
	 */
	class AccountListAdapter extends BaseAdapter {

		private Context ctx;
		private ArrayList<User> list;
		private UserManager userManager = new UserManager();
		public AccountListAdapter(Context ctx) {
			this.ctx = ctx;
			list = userManager.getDefaultUsers();
		}
		
		/**
		 * 设置列表数据
		 */
		public void setListData(ArrayList<User> myList) {
			this.list = myList;
		}
		
		
		/**
		 * 返回列表数据
		 */
		public ArrayList<User> getListData() {
			return list;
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

		public View getView(final int position, View convertView, ViewGroup parent) {
			HolderView holderView;
			LayoutInflater mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A row is inflated only when no recycled view is offered. Otherwise the holder stored
			// in the view's tag is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.set_account_list_row, null);
				holderView = new HolderView();

				holderView.textViewSiteTitle = (TextView) convertView
						.findViewById(R.id.item_site_title);
				holderView.textViewUserTitle = (TextView) convertView
						.findViewById(R.id.item_user_title);
				holderView.imageViewDelete = (ImageView) convertView
						.findViewById(R.id.item_user_delete);
				convertView.setTag(holderView);
			} else {
				holderView = (HolderView) convertView.getTag();
			}

			User user = list.get(position);
			holderView.textViewSiteTitle.setText(user.getProductName());
			// The label prefers the site name. Without one, it joins extra and username with a
			// plus sign, so extra "A" and username "b" give "A+b". If extra is empty it shows the
			// username alone. Extra must be non-null when the site name is null.
			if(user.getSiteName() != null)
			{
				holderView.textViewUserTitle.setText(user.getSiteName());
			} else {
				DataLog.debug("user.getExtra() " + user.getUsername() + "-" + user.getExtra());
				if(user.getExtra().length()>0)
				{
					holderView.textViewUserTitle.setText(user.getExtra()+"+"+user.getUsername());
				}else
					holderView.textViewUserTitle.setText(user.getUsername());
			}
			
			// Set on every bind, because a recycled row may still carry the previous row's
			// visibility.
			if(mEdit)
				holderView.imageViewDelete.setVisibility(View.VISIBLE);
			else 
				holderView.imageViewDelete.setVisibility(View.GONE);
			
			// The row position goes in the icon's tag and is read back on click. The current
			// position is fetched at that moment rather than relying on an older one.
			holderView.imageViewDelete.setTag(position);
			holderView.imageViewDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					MobclickAgent.onEvent(Director.getApplicationContext(), "delete_user");
					final User user = list.get(pos);
					// The row leaves the in-memory list at once; the stored record is removed
					// later on the sub thread.
					list.remove(pos);
					DataLog.debug("unbind user");
					// The stored delete and the push unbind run on the base class's HandlerThread,
					// off the UI thread. subHandler is non-null only between onCreate and
					// onDestroy.
					subHandler.post(new Runnable(){
						@Override
						public void run() {
							userManager.deleteUser(user);
							AgooManager.unbindUser(user);
						}
						
					});
					// The 1 ms delay runs the refresh in a later main-loop pass, after this click
					// handler returns. Deleting the last account switches the screen to the
					// placeholder.
					mainHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							if(list == null
									|| list.size() == 0)
							{
								listLayout.setVisibility(View.GONE);
								emptyLayout.setVisibility(View.VISIBLE);
								topBtnEdit.setVisibility(View.GONE);
							} else {
								topBtnEdit.setVisibility(View.VISIBLE);
								listLayout.setVisibility(View.VISIBLE);
								emptyLayout.setVisibility(View.GONE);
								acountListAdapter.notifyDataSetInvalidated();
								acountListAdapter.notifyDataSetChanged();
							}
						}						
					}, 1);
				}
			});

			return convertView;
		}
	}
	/**
	 * Performs the same close-with-transition as the back buttons. Its View parameter matches the
	 * signature a layout onClick attribute requires.
	 */
	public void onClickTopLeftBack(View v){
		finishDataActivity();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
