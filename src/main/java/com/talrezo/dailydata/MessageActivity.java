/*
 * Shows the push messages held by MessageManager in a list, or an empty-state panel when there are
 * none, and lets the user clear them or open a linked page. initView wires the buttons and the
 * list, then initPushViews picks the visible panel from the current message count and sets
 * hasMessages, which gates the clear button. Creating MessageAdapter snapshots the stored messages
 * and posts a notice fetch to subHandler; a successful fetch posts its refresh back to mainHandler
 * so views are touched on the UI thread. The open-push button also works through subHandler,
 * registering with AgooManager and binding each default user there.
 */
package com.talrezo.dailydata;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrezo.dailydata.entity.Message;
import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.manager.AgooManager;
import com.talrezo.dailydata.manager.Director;
import com.talrezo.dailydata.manager.MessageManager;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.manager.PreferenceManager;
import com.talrezo.dailydata.manager.UserManager;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.view.LoadingDialog;
import com.talrezo.sdk.dplus.Dplus;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MessageActivity extends BaseActivity {

    private MessageActivity currActivity;
    private ImageView topLeftBack;
    private Button topRightMessageClear;
    private TextView topTextTitle;
    private View topView;
    private ListView messageList;
    private MessageAdapter adapter;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private Button openBtn;
    /**
     * Set only by initPushViews; true when the store held messages at the last refresh, so the
     * clear button does nothing while the empty panel shows.
     */
    private boolean hasMessages;
    private MessageManager messageManager;
    /**
     * Message count sent with the clear event; set when the adapter is created and again after a
     * successful notice fetch, but not when messages are cleared.
     */
    int size = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the base class runs
        // its own onCreate.
        subLogTag = "MessageAct-";
        super.onCreate(savedInstanceState);
        messageManager = MessageManager.getInstance();
        Dplus.track("进入删除界面",null);
        reload();

    }

    public void reload() {
        DataLog.debug("reload.... ");
        // The layout must be set first, because every findViewById in initView resolves against
        // it.
        setContentView(R.layout.message);
        initView();
    }

    public void initView() {
        currActivity = this;
        loadingDialog = new LoadingDialog(this);
        topTextTitle = ((TextView) findViewById(R.id.topTextTitle));
        topTextTitle.setText(R.string.title_message2);
        emptyLayout = (LinearLayout) findViewById(R.id.message_empty_content);
        emptyText = (TextView) findViewById(R.id.message_empty_info);
        openBtn = (Button) findViewById(R.id.open_message);
        //------------- top  -----------------
        topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
        topLeftBack.setVisibility(View.VISIBLE);
        //给返回按钮加入事件
        topLeftBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The slide animation is applied right after finishing so this screen leaves to
                // the right.
                finishDataActivity();// 关闭当前Activity
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

            }
        });
        topRightMessageClear = (Button) findViewById(R.id.topRightMessageClear);
        topRightMessageClear.setVisibility(View.VISIBLE);
        topRightMessageClear.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		 // Clearing is skipped when initPushViews last found no messages.
        		 if (hasMessages) {
        			 toast(R.string.set_push_clear_message);

					 HashMap<String,Object> properties = new HashMap<String,Object>();
					 properties.put("删除数量",size);
					 Dplus.track("多选删除",properties);
        			 // After the store is emptied, initPushViews recounts, finds zero and switches
        			 // to the empty panel.
        			 messageManager.cleanMessage();
        			 initPushViews();
        			 
        		 }
        	}
        });
        messageList = (ListView) findViewById(R.id.message_list);
        // Creating the adapter starts the background notice fetch; the adapter is attached to the
        // list only inside initPushViews, and only when messages exist.
        adapter = new MessageAdapter(this);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Reads the adapter's own list, which the fetch callback may replace, so position
        		// matches the rows currently shown.
        		Message info = adapter.list.get(position);
        		DataLog.debug(info.getLink());
        		// Only messages with a non-empty link open WebViewActivity, with the link passed
        		// as the fromUrl extra; tapping any other row does nothing.
        		if (info.getLink().length() > 0) {
        			Intent intent = new Intent(MessageActivity.this, WebViewActivity.class);
        			intent.putExtra("fromUrl", info.getLink());
        			startActivity(intent);
        			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        		}
        	}
        });
        initPushViews();
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(Director.getApplicationContext() ,  "openPush");
                final UserManager userManager = new UserManager();
                // 打开推送需要重新绑定用户
                subHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on subHandler: the push preference is written as enabled before
                        // registering, then each default user is bound in list order.
                        PreferenceManager.writeSharedPreferences("daily_push", true);
                        AgooManager.registerAgoo(Director.getApplicationContext());
                        ArrayList<User> users = userManager.getDefaultUsers();
                        for (int i = 0; i < users.size(); i++) {
                            AgooManager.bindUser(users.get(i));
                        }
                    }
                });
                 // These run right after the post, on the click thread, so the messages are
                 // cleared and the panels refreshed without waiting for registration to finish.
                 messageManager.cleanMessage();
                 initPushViews();

            }
         });


    }

    private void initPushViews() {
    	// With zero messages the empty panel and its text show, the open button and list are
    	// hidden and the clear button is greyed; otherwise the list shows with the adapter
    	// attached and notifications are cancelled.
    	if (messageManager.getMessage().size() == 0) {
            hasMessages = false;
            topRightMessageClear.setTextColor(Color.GRAY);
    		emptyLayout.setVisibility(View.VISIBLE);
    		emptyText.setText(R.string.set_push_no_message);
    		openBtn.setVisibility(View.GONE);
            messageList.setVisibility(View.GONE);
    	} else {
            hasMessages = true;
            topRightMessageClear.setTextColor(getResources().getColor(R.color.white));
    		emptyLayout.setVisibility(View.GONE);
            messageList.setVisibility(View.VISIBLE);
            messageList.setAdapter(adapter);
    		adapter.notifyDataSetChanged();
            clearNotification();
    	}
    }

    private void clearNotification() {
        // Cancels all notifications posted by this app once messages are on screen; any exception
        // is only logged.
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            mgr.cancelAll();
        } catch (Exception e) {
            DataLog.warning("NotificationManager cancelAll  :  " + e);
        }
    }

    /**
     * Formats epoch milliseconds with unpadded hour, minute and second, so a time of 9:05:07
     * renders as 9:5:7; an exception leaves the empty string.
     */
    private String formatTime(long t) {
        String time = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s");
        try {
            time = format.format(new Date(t));
        } catch (Exception e) {
        }
        return time;
    }


    /**
     * Adapter over a list read from MessageManager; the list reference can be swapped after a
     * successful fetch.
     */
    class MessageAdapter extends BaseAdapter {
        private ArrayList<Message> list;
        private Context ctx;

        public MessageAdapter(Context ctx) {
            this.ctx = ctx;
            list = messageManager.getMessage();
            size=list.size();
            final NetManager netManager = new NetManager();
            subHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean noticeFetched = false;
                    try {
                        // The stored last fetch time, or the given default when none is stored, is
                        // passed to getNoticeList, whose boolean result decides whether a refresh
                        // is posted.
                        String lastTime = PreferenceManager.readSharedPreferences("message_lasttime", "0000-00-00 00:00:00");
                        noticeFetched = netManager.getNoticeList(lastTime);
                        if (noticeFetched) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on mainHandler: the current list is emptied, replaced
                                    // by a fresh read from MessageManager, size is updated and the
                                    // panels are recomputed.
                                    list.removeAll(list);
                                    list = messageManager.getMessage();
                                    size = list.size();
                                    initPushViews();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception from the read or fetch is printed, and no refresh is
                        // posted.
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * 设置源数据
         */
        public void setListData(ArrayList<Message> allData) {
            // Only replaces the reference; notifyDataSetChanged is not called here.
            this.list = allData;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int index) {
            return list.get(index);
        }

        public long getItemId(int index) {
            // Every row reports id 0, so the id given to onItemClick carries no meaning and clicks
            // rely on position.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            // Rows are inflated only when no recycled view is given; a recycled row reuses the
            // ViewHolder stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.message_list_row, null);

                holder.time = (TextView) convertView.findViewById(R.id.item_time);
                holder.title = (TextView) convertView.findViewById(R.id.item_title);
                holder.content = (TextView) convertView.findViewById(R.id.item_content);
                holder.imgNext = (ImageView) convertView.findViewById(R.id.imageViewNext);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Message info = (Message) getItem(position);
            // A null item leaves the recycled row showing its previous text.
            if (info != null) {
            	 holder.time.setText(info.getMsgTime());
            	 holder.title.setText(info.getTitle());
                 holder.content.setText(info.getContent());
                 holder.title.setTextColor(Color.BLACK);
                  // The arrow shows only on rows with a link, the same rows that open a page when
                  // tapped.
                  if (info.getLink().length()>0) {
                  	holder.imgNext.setVisibility(View.VISIBLE);
                  } else {
                    holder.imgNext.setVisibility(View.GONE);
                  }
            }

            return convertView;
        }

    }

    /**
     * Caches a row's child views so getView skips repeated findViewById calls on recycled rows.
     */
    public final class ViewHolder {
        public TextView time;
        public TextView title;
        public TextView content;
        public ImageView imgNext;
    }

}
