/*
 * Lets the user reorder products in a drag-and-drop list and subscribe or unsubscribe them. The
 * adapter reads the products from ProductManager once. The drop listener reorders that same
 * in-memory list and flags the change. The top-right button writes the new order back as sortIds
 * and then returns a result code. A subscription toggle is saved at once through
 * updateSubscription, while the order is saved only on the button press. Logos load through
 * SyncImageLoader, whose callback finds each logo view by its row-id tag.
 */
package com.talrezo.dailydata;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.ProductManager;
import com.talrezo.dailydata.manager.SyncImageLoader;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.view.ListViewInterceptor;
import com.talrezo.dailydata.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class ProductSubscription extends BaseActivity {
	private ProductManager productManager;
	private ProductListAdapter adapter;
	private TextView topTextTitle;
	private LinearLayout topLeftBack;
	private Button btnRightSubscription;
	private ListViewInterceptor productListView;
	/**
	 * Set only by a drop that actually moves a row; while it is still false, the confirm button
	 * skips the database rewrite.
	 */
	private boolean isUpdateSort = false;
	private Context ctx;
	private SyncImageLoader syncImageLoader;
	private HashMap<Integer, Bitmap> itemHashMap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx=this;
		super.setContentView(R.layout.product_subscription_activity);
		syncImageLoader = new SyncImageLoader(this, listener);
		loadingDialog=new LoadingDialog(this);
		// productManager must exist before initView, because the adapter's constructor reads the
		// product list from it.
		productManager = new ProductManager();
		initView();
	}
	public void initView() {
		topTextTitle = (TextView) findViewById((R.id.topTextTitle));
		topTextTitle.setText(R.string.title_subscribe);
		// Back button event
		topLeftBack = (LinearLayout) findViewById(R.id.topLeftBackView);
		View backIcon = findViewById(R.id.topLeftImageBack);
		backIcon.setVisibility(View.VISIBLE);
		topLeftBack.setVisibility(View.VISIBLE);
		topLeftBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
		});
		btnRightSubscription=(Button)findViewById(R.id.topRightButtonSubscription);
		btnRightSubscription.setVisibility(View.VISIBLE);
		btnRightSubscription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isUpdateSort){
					DataLog.debug("before:" + adapter.mProductList.toString());
					productManager.open();
					// Renumbers every product from 1 in the list's current order and writes each
					// one between open and close. Example: after dragging, the list [C, A, B] gets
					// C=1, A=2, B=3.
					int sortId = 0;
					for (Product prod : adapter.mProductList) {
						sortId++;
						prod.setSortId(sortId);
						productManager.updateProduct(prod);
					}
					productManager.close();
					DataLog.debug("after:" + adapter.mProductList.toString());
				}
				// The result code is set before finishing so the caller receives it.
				setResult(Director.REQ_CODE_SUBC_ADD_OK);
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
				finishDataActivity();
			}
		});
		productListView = (ListViewInterceptor) findViewById(R.id.product_list);
		adapter = new ProductListAdapter(this);
		productListView.setAdapter(adapter);
		productListView.setDropListener(onDrop, R.id.viewGrabber);
		productListView.getAdapter();
		// After 100 ms this builds a throwaway first row with getView(0, null, ...), measures its
		// natural height and passes it with the display width to the list view. An empty list
		// skips this. The extra getView call also asks the image loader for that row's logo.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(adapter.mProductList!=null&&adapter.mProductList.size()!=0){
					View firstRow =adapter.getView(0, null, productListView);
					firstRow.measure(0, 0);
					int h=firstRow.getMeasuredHeight();
					int w=getWindowManager().getDefaultDisplay().getWidth();
					productListView.setItemHeightNormal(h, w);
					DataLog.debug("getMeasuredHeight:"+h+" w:"+w);
				}
			}
		}, 100);
		
	}

	private ListViewInterceptor.DropListener onDrop = new ListViewInterceptor.DropListener() {
		@Override
		public void drop(int from, int to) {
			DataLog.debug("from:" + from + " to:" + to);
			DataLog.debug("data:" + adapter.mProductList.toString());

			// The item is read before the list changes, so it is the dragged product.
			Product item = (Product) adapter.getItem(from);
			// Moving up removes the item, then inserts it at to. Example: [A,B,C,D] from 3 to 1
			// gives [A,B,C], then [A,D,B,C].
			if (from > to) {
				adapter.mProductList.remove(item);
				adapter.mProductList.add(to, item);
				isUpdateSort = true;
			} else if (from < to) {
				// Moving down inserts first at to+1, so index from still points at the old copy,
				// which is then removed. Example: [A,B,C,D] from 1 to 3 gives [A,B,C,D,B], then
				// [A,C,D,B]. When from equals to, nothing changes and isUpdateSort keeps its
				// value.
				adapter.mProductList.add(to + 1, item);
				adapter.mProductList.remove(from);
				isUpdateSort = true;
			}
			// The analytics event is sent for every drop, including one that moves nothing.
			MobclickAgent.onEvent(Director.getApplicationContext(), "sort_product");

			adapter.notifyDataSetChanged();
			DataLog.debug("data: notify:" + adapter.mProductList.toString());
		}

		@Override
		public boolean isMove(int from){
			// Only rows with tag 0 (subscribed) may be dragged; rows with tag 1 stay in place,
			// matching their hidden grabber.
			boolean canDrag=true;
			Product item = adapter.mProductList.get(from);
			if (item.getSubscriptionTag() == 1) {
			  canDrag=false;
			}
			return canDrag;
		}
	};

	class ProductListAdapter extends BaseAdapter {
		private Context ctx;
		List<Product> mProductList;

		private TextView msg;

		public ProductListAdapter(Context ctx) {
			this.ctx = ctx;
			// The list is read once here. The drop listener and the save button both work on this
			// same list object afterwards.
			mProductList=productManager.getProduct();
		}

		public void setListData(List<Product> allData) {
			mProductList = allData;
		}

		@Override
		public int getCount() {
			return mProductList.size();
		}

		@Override
		public Object getItem(int position) {
			return mProductList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewHolder holder;
			DataLog.debug("position:" + position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.product_subscription_list_row, null);
				holder.row = convertView;
				holder.title = (TextView) convertView.findViewById(R.id.source_title);
				holder.logo = (ImageView) convertView.findViewById(R.id.source_logo);
				holder.add = (ImageView) convertView.findViewById(R.id.imgViewAdd);
				holder.grabber = (ImageView) convertView.findViewById(R.id.viewGrabber);
				// The listener is attached once per inflated row but finds its product through
				// tags (add holds the holder, grabber holds the product). After recycling it
				// therefore still acts on the row's current product.
				holder.add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder vHolder=(ViewHolder)v.getTag();
						Product item =(Product)vHolder.grabber.getTag();
						// Tag 0 means subscribed: a click unsubscribes, sets tag 1, greys the row
						// and hides the grabber. Any other value re-subscribes and restores the
						// normal look.
						if (item.getSubscriptionTag() == 0) {
							trackSubscription(item.getProductId(), "unsub");
							item.setSubscriptionTag(1);
							v.setBackgroundResource(R.drawable.product_sub_no);
							vHolder.title.setTextColor(ctx.getResources().getColor(R.color.gray));
							vHolder.row.setBackgroundColor(ctx.getResources().getColor(R.color.gray2));
							vHolder.grabber.setVisibility(View.INVISIBLE);
						} else {
							trackSubscription(item.getProductId(), "sub");
							v.setBackgroundResource(R.drawable.product_sub_ok);
							vHolder.grabber.setVisibility(View.VISIBLE);
							vHolder.title.setTextColor(ctx.getResources().getColor(R.color.black));
							vHolder.row.setBackgroundColor(ctx.getResources().getColor(R.color.white));
							item.setSubscriptionTag(0);
						}
						
						// The new tag is saved right away, unlike the sort order, which waits for
						// the confirm button.
						productManager.updateSubscription(item);
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Product info = (Product) getItem(position);
			if (info != null) {
				int rowId = info.getRowId();
				// The logo carries the row id as its tag so onImageLoad can find it. If a row is
				// recycled for another product before its download finishes, no view has the old
				// id any more.
				holder.logo.setTag(Integer.valueOf(rowId));
				syncImageLoader.downImage(rowId, info.getLogoUrl());
				holder.title.setText(String.valueOf(info.getTitle()));
				holder.grabber.setTag(info);
				holder.add.setTag(holder);
				if (info.getSubscriptionTag() == 0) {
					holder.add.setBackgroundResource(R.drawable.product_sub_ok);
					holder.title.setTextColor(ctx.getResources().getColor(R.color.black));
					holder.row.setBackgroundColor(ctx.getResources().getColor(R.color.white));
					holder.grabber.setVisibility(View.VISIBLE);
				} else {
					holder.add.setBackgroundResource(R.drawable.product_sub_no);
					holder.title.setTextColor(ctx.getResources().getColor(R.color.gray));
					holder.row.setBackgroundColor(ctx.getResources().getColor(R.color.gray2));
					holder.grabber.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
	}
	
	private SyncImageLoader.OnImageLoadListener listener=new SyncImageLoader.OnImageLoadListener() {
		
		@Override
		public void onImageLoad(Integer rowId, Object uri) {
			Uri bitmapUri=(Uri)uri;
			// findViewWithTag matches the row id set in getView. It returns null when that row is
			// off screen or reused, and the image is then dropped.
			View view = productListView.findViewWithTag(rowId);
		    DataLog.debug("tmpView:"+view);
		    ImageView iv = (ImageView) view;
		    if (iv != null) {
				if (bitmapUri != null) {
					iv.setImageURI(bitmapUri);
				}
			}
		}
		@Override
		public void onError(Integer itemId) {
		}
	};
	
	public final class ViewHolder {
		public View row;
		public ImageView logo;
		public TextView title;
		public TextView desc;
		public ImageView add;
		public ImageView grabber;
	}
	private void trackSubscription(String proId,String action){
		// Maps known product ids to analytics event names prefixed with the action, "sub" or
		// "unsub". Any other id sends no event. proId must not be null, since equals is called on
		// it.
		if (proId.equals("1")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), action+"_product_zhanzhang");
		} else if (proId.equals("2")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), action+"_product_quanjing");
		} else if (proId.equals("cnzzckmm")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), action+"_product_scan");
		} else if (proId.equals("cnzznews")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), action+"_product_news");
		} else if (proId.equals("cnzzdata")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), action+"_product_data");
		} else if (proId.equals("cnzzadm")) {
			MobclickAgent.onEvent(Director.getApplicationContext(), action+"_product_adm");
		}
	}
}
