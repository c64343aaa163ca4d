/*
 * Shows the stored product list in a ListView and, when a product is tapped, logs in for it and
 * loads its sites before opening the next screen. Network calls run on subHandler and every UI
 * change is posted back to mainHandler; loadingDialog, toast and sendMainHandlerMessage are used
 * from the base class. A tap stores the product in StatusManager.current_product, then branches on
 * its login and sub flags. Screens are started through the parent activity, which the sub-site and
 * login paths cast to MainActivityGroup.
 */
package com.talrezo.dailydata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.entity.Site;
import com.talrezo.dailydata.manager.AgooManager;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.PasswordManager;
import com.talrezo.dailydata.manager.ProductManager;
import com.talrezo.dailydata.manager.SiteManager;
import com.talrezo.dailydata.manager.StatusManager;
import com.talrezo.dailydata.manager.SyncImageLoader;
import com.talrezo.dailydata.manager.UserManager;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataNetUtils;
import com.talrezo.dailydata.utils.DataResult;
import com.talrezo.dailydata.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

public class ProductActivity extends BaseActivity 
{
	
    /**
     * Rebuilt by each initView call, so onCreate and reload both replace it; the menu refresh only
     * notifies the current one.
     */
    private ProductListAdapter adapter;
    private ListView sourceList;
    private TextView topTextTitle;
    private View topView;
    private int currIndex = 0;
    /**
     * Recreated in onCreate and reload, each time bound to listener so loaded images reach the
     * visible rows.
     */
    private SyncImageLoader syncImageLoader;
    private ProductManager productManager;
    private Product productInfo;
    private final int MENU_GROUP_ID = 0;
	private final int MENU_ORDER_ID = 0;
	private final int MENU_REFRESH_ID = 0;
	View viewFooter;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only logs; the default handling decides the return value.
		DataLog.debug("onTouchEvent.... ");
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{  
        // Adds no items of its own, so the menu is whatever the superclass builds.
        return super.onCreateOptionsMenu(menu);  
	}
	
	/**
	 * Fetches the product list on subHandler and rebuilds the screen on the main thread only when
	 * the fetch returns true. An IOException goes to the main handler as MSG_EXCEPTION.
	 */
	public void refershListView()
	{
		
		final NetManager netManager = new NetManager();
		subHandler.post(new Runnable(){

			public void run() {
				
				try 
				{
			        boolean ret = netManager.getProductList();
			        if(ret)
			        {
			        	mainHandler.post(new Runnable(){

							public void run() {
								// reload builds a new adapter, whose constructor reads
								// productManager.getProduct() again, so the rows come from what is
								// stored after the fetch.
								reload();
						        
							}});
			        }
						
			    } catch (IOException e) 
			    {
			    	// A false result from getProductList posts nothing, so the screen keeps its
			    	// current rows with no message.
			    	sendMainHandlerMessage(MSG_EXCEPTION, e);
			        e.printStackTrace();
			    }
			}});
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) 
		{ 
			// MENU_REFRESH_ID is 0, so this branch runs for a selected item whose id is 0.
			case MENU_REFRESH_ID: 
			{ 
				
				MobclickAgent.onEvent(Director.getApplicationContext(), "refresh_product");
				final NetManager netManager = new NetManager();
				subHandler.post(new Runnable(){

					public void run() {
						
						try 
						{
					        boolean ret = netManager.getProductList();
					        if(ret)
					        {
					        	mainHandler.post(new Runnable(){

									public void run() {
										// The adapter keeps the list it read in its constructor,
										// so this redraws rows from that list rather than reading
										// productManager again.
										adapter.notifyDataSetInvalidated();
								        adapter.notifyDataSetChanged();

									}});
					        	
					        }
								
					    } catch (IOException e) 
					    {
					        sendMainHandlerMessage(MSG_EXCEPTION, e);
					        e.printStackTrace();
					    }
					}});
				break; 
			} 
			
		} 
		// The superclass still receives the item after the refresh has been queued.
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Receives results from syncImageLoader; the tag is the product row id that getView puts on
	 * the logo ImageView.
	 */
	private SyncImageLoader.OnImageLoadListener listener = new SyncImageLoader.OnImageLoadListener() {
		
		// The image is applied only if a visible row still carries the tag. A recycled row has been
		// re-tagged with another row id, so a late image for an old row is dropped.
		public void onImageLoad(Integer tag, Object uri) {
			// The loader hands the image back as a Uri; a null Uri leaves the row's default icon
			// in place.
			Uri bitmapUri = (Uri) uri;
            ImageView iconImageView = (ImageView) sourceList.findViewWithTag(tag);
            if (iconImageView != null && bitmapUri != null) 
            {
            	iconImageView.setImageURI(bitmapUri);
            }
			
		}

		// A failed load leaves default_icon, which getView set before requesting the image.
		public void onError(Integer t) {
			// do nothing
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		subLogTag = "ProductAct-";
		super.onCreate(savedInstanceState);
		
		// Must exist before initView, because the adapter's getView calls downImage for each row
		// it draws.
		syncImageLoader = new SyncImageLoader(ProductActivity.this, listener);
        
        setContentView(R.layout.source_activity);      
        
        initView();
        
        // Built on the parent activity's context, the same parent used to start screens elsewhere
        // here.
        loadingDialog = new LoadingDialog(getParent());
	}

	public void setViewFooter(View viewFooter) {
		this.viewFooter = viewFooter;
	}

	/**
	 * Repeats the setup from onCreate without super.onCreate: a new image loader, a new view tree
	 * and a new adapter reading the stored products.
	 */
	public void reload()
	{
		DataLog.debug("reload.... ");
		syncImageLoader = new SyncImageLoader(ProductActivity.this, listener);
        
        setContentView(R.layout.source_activity);      
        
        initView();
        
        loadingDialog = new LoadingDialog(getParent());
        
        // Clears the shared site search text, so a later site list starts unfiltered.
        StatusManager.searchSite = "";
	}
	
    private void initView()
    {
    	topView = this.findViewById(R.id.topViewSite);
    	topTextTitle = (TextView) topView.findViewById(R.id.topTextTitle);
    	topTextTitle.setText(R.string.title_home);
    	
    	PasswordManager passwordManager = new PasswordManager(this);
        boolean isOffOn = passwordManager.getOffOnState();
        // The user is cleared only when the switch is on and the stored password fails validation;
        // with the switch off validity is not checked.
        if(isOffOn && !passwordManager.isPasswordValid())
        {
        	MobclickAgent.onEvent(Director.getApplicationContext(), "clear_user_for_error_password");
        	UserManager userManager = new UserManager();
        	userManager.clearUser();
        	
        }
        sourceList = (ListView) this.findViewById(R.id.source_list);
        sourceList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes the adapter's list; getItemId is not used because it returns 0
				// for every row.
				currIndex = position;
				productInfo = (Product) adapter.getItem(position);
				onSelectedProduct(productInfo,ProductActivity.this);
				
			}});
        
        // Must be set before the adapter is created, because the adapter constructor reads
        // productManager.getProduct().
        productManager = new ProductManager();
        
        adapter = new ProductListAdapter(this);
        
        DataLog.debug("sourceList.setAdapter(adapter)");
        sourceList.setAdapter(adapter);
    }
    
    
    
	
	/**
	 * Holds a list of products taken once at construction and draws one row per product with logo,
	 * title and shortened description.
	 */
	class ProductListAdapter extends BaseAdapter {

        private Context ctx;
        private List<Product> myList ;
        private TextView msg;

        public ProductListAdapter(Context context) {
           	ctx = context;
        	myList = productManager.getProduct();
        	msg =(TextView) findViewById(R.id.textView1);
        	// A null or empty list shows the textView1 message; otherwise the message is hidden.
        	if(myList == null || myList.size() == 0)
        	{
        		msg.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		msg.setVisibility(View.GONE);
        	} 	
        }
        
      
        /**
         * Only swaps the list reference; the caller must notify the adapter for the rows to
         * change.
         */
        public void setListData(List<Product> allData)
        {
        	myList = allData;
       
        }

        public int getCount() {
            return myList.size();
        }

        public Object getItem(int position) {
            return this.myList.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0, so clicks rely on position.
            return 0;
        }


        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	ViewHolder holder;
        	LayoutInflater mInflater = (LayoutInflater) ctx .getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        	 // A recycled row already carries its ViewHolder, so only a new row is inflated and
        	 // looked up.
        	 if (convertView == null) 
             {
             	holder = new ViewHolder();
             	convertView = mInflater.inflate(R.layout.source_list_row, null);   
                 
             	holder.logo = (ImageView) convertView.findViewById(R.id.source_logo);
                holder.title = (TextView) convertView.findViewById(R.id.source_title);
                holder.desc = (TextView) convertView.findViewById(R.id.source_desc);
                
                // The holder goes on the row view's tag, while the logo ImageView gets the product
                // row id as its own tag.
                convertView.setTag(holder);
             } else 
             {
            	 holder = (ViewHolder) convertView.getTag();
             }
            
            Product info = (Product) getItem(position);
            
            if (info != null) 
            {
            
    			// The default icon is set first so a recycled row does not keep the previous
    			// product's image while the new one loads; the row-id tag is what the listener
    			// looks up.
    			holder.logo.setImageResource(R.drawable.default_icon);
                holder.logo.setTag(info.getRowId());
                syncImageLoader.downImage(info.getRowId(), info.getLogoUrl()); 
                // String.valueOf turns a null title into the text "null" instead of failing.
                holder.title.setText(String.valueOf(info.getTitle()));
                
                // Descriptions longer than 17 characters become the first 16 plus "..."; a
                // 20-character text shows 16 characters and the dots, while one of exactly 17
                // shows in full.
                if(info.getDescribe() != null && info.getDescribe().length() >17)
                {
                	 
                	 holder.desc.setText(info.getDescribe().substring(0, 16)+"...");
                }
                else
                {
                	 holder.desc.setText(info.getDescribe());
                }
              
                
                
            }

            return convertView;
        }   
        
    }
	
    /**
     * Logs auto_login_success and then one login-type event: "1", "4" and "3" each have their own
     * event and any other value falls to the last one.
     */
    private void trackLoginSuccess(final Product currInfo)
    {
    	MobclickAgent.onEvent(Director.getApplicationContext(), "auto_login_success");
  		if(currInfo.getLoginType().equals("1"))
  			MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success_qj");
  		else if(currInfo.getLoginType().equals("4"))
			MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success_gg");
  		else if(currInfo.getLoginType().equals("3"))
			MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success_pw");
  		else
  			MobclickAgent.onEvent(Director.getApplicationContext(), "manual_login_success_zz");
    }
    
    public void onSelectedProduct(final Product currInfo,final Context ctx)
    {
    	// A new dialog is built on ctx for each selection, replacing the one made in onCreate or
    	// reload.
    	loadingDialog = new LoadingDialog(ctx);    	
    	
    	// Stored before the flag checks, so it is set even when neither flag is "y" and nothing
    	// else happens.
    	StatusManager.current_product = currInfo;
		DataLog.debug("current_product id "+ currInfo.getProductId());
		// A login flag of "y" takes the login path, which handles both sub flag values itself;
		// otherwise a sub flag of "y" only loads the site list; with neither, only the logs below
		// run.
		if("y".equals(currInfo.getLoginFlag()))
		{			
			final UserManager userManager = new UserManager();
			
        	loadingDialog.show(R.string.sub_site_list_message);
        	//加载站点
			subHandler.post(new Runnable(){

				public void run() {
					
					// A network state of 0 is handled as no network: the dialog closes and the
					// no-net toast is shown before any request.
					if(DataNetUtils.getNetworkState(ctx) == 0)
					{
						loadingDialog.dissmis();
		    			toast(R.string.check_no_net_message);
		    			return;
					}
						
					
					int code = -1;
					try 
					{
						code = userManager.checkDefaultUser(currInfo,ProductActivity.this.getParent());
					} catch (IOException e) 
					{
						loadingDialog.dissmis();
						sendMainHandlerMessage(MSG_EXCEPTION, e);
						e.printStackTrace();
						return;
					}
					switch(code)
					{
						case DataResult.RESULT_SUCCESS:
						{
							// Handshake with the main thread: the flag is cleared, the posted
							// runnable sets the token and then the flag, and this thread polls
							// every 100 ms so the site requests below run only after the token is
							// in place.
							cookieToken = false;
							mainHandler.post(new Runnable(){

								public void run() {
									cookieToken = false;
									NetManager.setToken(currInfo);
									cookieToken = true;
								}});
							
							// wait until the token has been set on the main thread
							while(!cookieToken)
							{
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
						    trackLoginSuccess(currInfo);
							
							NetManager netManager = new NetManager();
			            	SiteManager siteManager = new SiteManager();
						    try 
						    {
						    	// A sub flag of "n" builds one Site from the current user and
						    	// product, saves it, and fetches categories for its appkey; any
						    	// other value fetches the product's site list.
						    	if("n".equals(currInfo.getSubFlag()))
						    	{
						    		Site site = new Site();
						    		site.setAppkey(StatusManager.current_user.getUsername());
						    		site.setTitle(StatusManager.current_user.getSiteName());
						    		site.setProductId(StatusManager.current_product.getProductId());
						    		StatusManager.current_site = site;
						    		siteManager.addOneSite(StatusManager.current_site);
						    		netManager.getCategory(StatusManager.current_site.getAppkey());
						    	}
						    	else
						    	{
						    		netManager.getSiteList(currInfo);
						    	}
							} catch (IOException e) 
							{
								loadingDialog.dissmis();
								sendMainHandlerMessage(MSG_EXCEPTION, e);
					    		e.printStackTrace();
					    		// Leaves the switch, so bindUser and the navigation below are
					    		// skipped after a failed site request.
					    		break;
							}
							
							boolean bound = AgooManager.bindUser(StatusManager.current_user);
							DataLog.debug("bindUser "+bound);
							mainHandler.post(new Runnable(){

								public void run() {
									try {
										// Sleeps 500 ms on the main thread before closing the
										// dialog and opening the next screen.
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									loadingDialog.dissmis();
									
									// Single-site products open the site info screen with
									// REQ_CODE_SUB_INFO. Products with sub sites go through the
									// activity group.
									if("n".equals(currInfo.getSubFlag()))
								    {
										Intent intent = new Intent(ProductActivity.this.getParent(),
								    			SubSiteInfoActivity.class);
								    	ProductActivity.this.getParent().startActivityForResult(intent,Director.REQ_CODE_SUB_INFO);
								    }
									else 
								    {
										((MainActivityGroup) ProductActivity.this.getParent()).startSubActivtiy(currInfo);   
								    }
									
					    			
								}});
							
							break;
						}
						case DataResult.RESULT_TOKEN_GET_FAILED:
						{
							// RESULT_TOKEN_GET_FAILED shows a timeout dialog whose button opens
							// login with request code 100.
							MobclickAgent.onEvent(Director.getApplicationContext(), "auto_login_failure");
							mainHandler.post(new Runnable(){

								public void run() {
									try {
										// Waits 1000 ms on the main thread before closing the
										// dialog and showing the timeout prompt.
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									loadingDialog.dissmis();
									
									AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							    	builder.setMessage(R.string.login_warning_timeout_message);
							    	builder.setTitle(R.string.login_btn_message);
							    	builder.setPositiveButton(R.string.login_btn_message, new DialogInterface.OnClickListener() {
							    		   public void onClick(DialogInterface dialog, int which) {
							    		       dialog.dismiss(); 
							    		       
							    		       Intent intent = new Intent(ProductActivity.this.getParent(),
										    			LoginActivity.class);										    	
										    	((MainActivityGroup) ProductActivity.this.getParent()).startActivityForResult(intent,
										    			100);
							    		   }
							    	});
						    		
								    builder.create().show();
					    		
								}});
							
							
							break;
						}
						
						case DataResult.RESULT_NO_USER:
						{
							// RESULT_NO_USER opens login directly with REQ_CODE_LOGIN, without
							// asking.
							mainHandler.post(new Runnable(){

								public void run() {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									loadingDialog.dissmis();
	        					    Intent intent = new Intent(ProductActivity.this.getParent(),
	        					    		LoginActivity.class);
	        					    ((MainActivityGroup) ProductActivity.this.getParent()).startActivityForResult(intent, Director.REQ_CODE_LOGIN);
	        					    
								}});
							
							
							break;
							
						}
						
	        			// Any other code, including ones not listed here, gets the no-net toast.
	        			default:
	        			{
	        				loadingDialog.dissmis();
	        				toast(R.string.check_no_net_message);
	        				break;
	        			}
					}
				}});
				
			// Applied as soon as the work is posted, before the background login finishes or any
			// screen has been started.
			ProductActivity.this.getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		else if("y".equals(currInfo.getSubFlag()))
		{
			// The login flag is not "y" here, so no user check or token setting happens; only the
			// site list is fetched.
			DataLog.debug("HAS_SUB: ");
			loadingDialog.show(R.string.sub_site_list_message);
			subHandler.post(new Runnable(){

				public void run() {
					
					if(DataNetUtils.getNetworkState(ctx) == 0)
					{
						loadingDialog.dissmis();
			        	toast(R.string.check_no_net_message);
			        	return ;
			        }
					NetManager netManager = new NetManager();
				    try 
				    {
						// On an IOException the dialog is closed and the error shown; the sub
						// activity is not started.
						netManager.getSiteList(currInfo);
					} catch (IOException e) 
					{
						loadingDialog.dissmis();
						sendMainHandlerMessage(MSG_EXCEPTION, e);
			    		e.printStackTrace();
			    		return;
					}
				    mainHandler.post(new Runnable(){

						public void run() {
							loadingDialog.dissmis();
							((MainActivityGroup) ProductActivity.this.getParent()).startSubActivtiy(currInfo); 
	    			  
						}});
				}});
			
	    	
		}	
		
		// Runs for every selection, after the background work has only been queued.
		DataLog.debug("ProductTitle: "+currInfo.getTitle());
		DataLog.debug("ProductId: "+currInfo.getProductId());
    }
    
    /**
     * Volatile so the write made on the main thread is seen by the background thread polling it in
     * onSelectedProduct.
     */
    volatile boolean cookieToken = false;
    
    /**
     * Caches the three row views so a recycled row skips findViewById.
     */
    public final class ViewHolder {
        public ImageView logo;
        public TextView title;
        public TextView desc;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only delegates; results from the login and sub-site screens started here get no extra
		// handling in this class.
		super.onActivityResult(requestCode, resultCode, data);
	
	}
	
	
	
}
