/*
 * Shows the domain list fetched for the domain name passed in by the launching screen, and opens
 * the whois detail screen for a domain whose status is register. The adapter starts the first
 * fetch ("one") on subHandler as soon as it is built. When the list holds exactly one domain, an
 * extra row offers a load-more button that fetches the "other" page. Each fetch fills
 * DomainManager's shared list; a success posts to mainHandler, which copies that list into the
 * adapter and redraws. The isLoading flag lets only one load-more request run at a time.
 */
package com.talrezo.dailydata;

import android.content.Context;
import android.content.Intent;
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

import com.talrezo.dailydata.entity.Domain;
import com.talrezo.dailydata.manager.DomainManager;
import com.talrezo.dailydata.manager.NetManager;
import com.talrezo.dailydata.view.LoadingDialog;
import com.talrezo.sdk.dplus.Dplus;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DomainsListActivity extends BaseActivity {

    private DomainsListActivity currActivity;
    private DimainAdapter adapter;
    private ListView messageList;

    private TextView topTextTitle;
    private ImageView topLeftBack;

    private String strDomain;
    private DomainManager domainManager;
    private Button loadMoreButton;
    private boolean isLoading;
    private View moreView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        subLogTag = "MessageAct-";
        super.onCreate(savedInstanceState);

        // The launching Intent must carry extras with a "fromMain" string; it is the domain every
        // fetch below asks for.
        strDomain = getIntent().getExtras().getString("fromMain");

        domainManager = DomainManager.getInstance();

        reload();
    }

    /**
     * Calling this again inflates a fresh layout and builds a new adapter, which starts a new
     * first-page fetch.
     */
    public void reload() {
        setContentView(R.layout.domainlist);
        initView();
    }

    public void initView() {
        currActivity = this;
        loadingDialog = new LoadingDialog(this);

        topTextTitle = (TextView) findViewById(R.id.topTextTitle);
        topTextTitle.setText(R.string.whois_title_yuming);
        topLeftBack = (ImageView) findViewById(R.id.topLeftImageBack);
        topLeftBack.setVisibility(View.VISIBLE);
        topLeftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishDataActivity();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }

        });

        messageList = (ListView) findViewById(R.id.setting_list);
        adapter = new DimainAdapter(this);

        messageList.setAdapter(adapter);
        messageList.setVisibility(View.VISIBLE);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only domains whose status is register open the detail screen; a tap on any other
                // row, or on the load-more row beside its button, does nothing.
                Domain dom = (Domain) adapter.getItem(position);
                // The load-more row sits at index 1 when the list holds one domain, and getItem
                // returns the domain at index 0 for it, so the position check keeps that row from
                // opening the detail screen.
                if (position < adapter.list.size() && dom.getStatusFlag() == DomainStatue.register.ordinal()) {

                    Intent i;
                    switch (position) {
                        case 0:
                            i = new Intent(DomainsListActivity.this, WhoisDetailActivity.class);
                            break;

                        default:
                            i = new Intent(DomainsListActivity.this, WhoisDetailActivity.class);
                            break;
                    }
                    // The detail screen gets the tapped domain's name as "fromUrl", and an
                    // analytics event is recorded after the transition.
                    i.putExtra("fromUrl", dom.getName());
                    DomainsListActivity.this.startActivity(i);
                    DomainsListActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    Dplus.track("打开搜索结果", null);
                }
            }
        });
    }

    /**
     * The pattern does not pad hour, minute or second, so 9 hours 5 minutes 3 seconds prints as
     * "9:5:3". Any formatting exception yields "".
     */
    private String formatTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:m:s");
        String str = "";
        try {
            str = sdf.format(new Date(time));
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * The list reference is replaced, not mutated. Each successful fetch points it at a copy of
     * domainManager.list, which the fetches fill on the background thread.
     */
    class DimainAdapter extends BaseAdapter {

        private Context ctx;
        /**
         * Only the mainHandler runnables replace this list, so getView and getCount read it on the
         * thread that writes it.
         */
        private ArrayList<Domain> list;

        public DimainAdapter(Context ctx) {
            this.ctx = ctx;
            list = new ArrayList<Domain>();
            // Network work runs on subHandler, off the UI thread. A failed or refused fetch only
            // shows a toast, so the list stays empty and getCount stays 0.
            subHandler.post(new Runnable() {

                @Override
                public void run() {
                    boolean loaded = false;
                    try {
                        NetManager netManager = new NetManager();
                        loaded = netManager.getDomainList(strDomain, "one");
                        if (loaded) {
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    list = new ArrayList<Domain>(domainManager.list);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            toast(R.string.login_warning_error_message);
                        }
                    } catch (IOException e) {
                        toast(R.string.login_warning_error_message);
                        e.printStackTrace();
                    }

                }
            });
        }

        /**
         * The reference is swapped without notifyDataSetChanged, so the caller must notify the
         * adapter for the ListView to redraw.
         */
        public void setListData(ArrayList<Domain> allData) {
            list = allData;
        }

        @Override
        public int getCount() {
            // The extra row exists only when exactly one domain is loaded: size 1 gives 2 rows,
            // with the load-more row at index 1. Size 0 gives 0 rows, and size 5 gives 5 rows with
            // no load-more row.
            return list.size() == 1 ? (list.size() + 1) : list.size();
        }

        @Override
        public Object getItem(int index) {
            // Any index past the data falls back to the first domain, so the load-more row still
            // gets a non-null Domain.
            if (list.size() > index) {
                return list.get(index);
            } else
                return list.get(0);
        }

        @Override
        public long getItemId(int index) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder = null;

            // Both row kinds inflate domain_list_row and only toggle liner1 (load more) and liner2
            // (domain). A recycled view of either kind serves as a domain row; the load-more row
            // is always inflated anew, with its button's listener.
            if (convertView == null || position >= list.size()) {
                holder = new ViewHolder();
                if (position >= list.size()) {
                    // row past the data: show the "load more" part instead of a domain
                    convertView = mInflater.inflate(R.layout.domain_list_row, null);
                    LinearLayout liner = (LinearLayout) convertView.findViewById(R.id.liner2);
                    liner.setVisibility(LinearLayout.GONE);

                    liner = (LinearLayout) convertView.findViewById(R.id.liner1);
                    liner.setVisibility(LinearLayout.VISIBLE);

                    Button btnMore = (Button) convertView.findViewById(R.id.loadMoreButton);
                    btnMore.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The flag is set on the main thread before the request is posted, so
                            // a second tap during the request posts nothing. The finally block
                            // clears it once the background request ends, whether it succeeded,
                            // was refused or threw.
                            if (!isLoading) {
                                isLoading = true;
                                subHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        boolean loaded = false;
                                        try {
                                            isLoading = true;
                                            NetManager netManager = new NetManager();
                                            loaded = netManager.getDomainList(strDomain, "other");
                                            if (loaded) {
                                                mainHandler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // Rebuilds the adapter's list from DomainManager's
                                                        // list after the "other" page is fetched. If that
                                                        // list now holds more or fewer than one domain,
                                                        // getCount drops the load-more row.
                                                        list = new ArrayList<Domain>(domainManager.list);
                                                        adapter.notifyDataSetChanged();
                                                        messageList.setFooterDividersEnabled(true);
                                                    }
                                                });
                                            } else {
                                                toast(R.string.login_warning_error_message);
                                            }
                                        } catch (IOException e) {
                                            toast(R.string.login_warning_error_message);
                                            e.printStackTrace();
                                        } finally {
                                            isLoading = false;
                                        }
                                    }
                                });
                            }

                        }
                    });

                    holder.title = (TextView) convertView.findViewById(R.id.item_title);
                    holder.content = (TextView) convertView.findViewById(R.id.item_content);

                    convertView.setTag(holder);
                    return convertView;

                } else {
                    convertView = mInflater.inflate(R.layout.domain_list_row, null);
                    holder.title = (TextView) convertView.findViewById(R.id.item_title);
                    holder.content = (TextView) convertView.findViewById(R.id.item_content);

                }
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled view may be a former load-more row, so both sections are reset every time
            // before a domain is shown.
            LinearLayout liner = (LinearLayout) convertView.findViewById(R.id.liner1);
            liner.setVisibility(LinearLayout.GONE);

            liner = (LinearLayout) convertView.findViewById(R.id.liner2);
            liner.setVisibility(LinearLayout.VISIBLE);
            // The fallback in getItem means this is never null while the list is non-empty, so the
            // null check only guards the text calls.
            Domain info = (Domain) getItem(position);

            if (info != null) {
                holder.title.setText(info.getName());
                holder.content.setText(info.getRegistrar());
            }

            return convertView;
        }

    }

    /**
     * Holds a row's text views and is stored as the row's tag, so a recycled row reuses them
     * without searching the layout again.
     */
    public final class ViewHolder {
        public TextView title;
        public TextView content;
        public TextView time;
    }

    /**
     * Ordinals run from 0 to 3, and the item click compares getStatusFlag against
     * register.ordinal(), which is 2. Reordering these constants changes which status opens the
     * detail screen.
     */
    public enum DomainStatue {
        unSearch, unregister, register, unKown

    };

}
