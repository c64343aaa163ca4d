/*
 * A LinearLayout that wraps a GridView and a load-more footer, both inflated from one layout in
 * init and added as a single full-size child. The adapter, item-click and column setters pass
 * straight to the inner grid. A click on the footer button shows the progress bar, hides the
 * button and then calls the listener from setLoadMoreClickListener. The caller ends each round
 * with loadComplete, which restores the button and hides the whole footer once no more data
 * remains.
 */
package com.talrezo.dailydata.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.talrezo.dailydata.R;
import com.talrezo.dailydata.utils.DataLog;

public class FooterableGridView extends LinearLayout{
    private GridView mGridView;
    private View loadMoreLayout;
    private Button loadMoreButton;
    private ProgressBar moreProgressBar;
    private View.OnClickListener mLoadMoreClickListener;

    public FooterableGridView(Context context,
                              AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FooterableGridView(Context context) {
        super(context);
        init();
    }

    /**
     * Replaces the footer references with views found inside the given view, which must contain
     * load_more_button and load_more_progressbar. The new view is not added to this layout, so the
     * caller has to place it.
     */
    public void setLoadMoreView(View loadMoreView) {
        this.loadMoreLayout = loadMoreView;
        loadMoreButton = (Button) loadMoreLayout.findViewById(R.id.load_more_button);
        moreProgressBar = (ProgressBar) loadMoreLayout.findViewById(R.id.load_more_progressbar);
        loadMoreButton.setOnClickListener(clickListener);
    }

    /**
     * Only logs scroll positions, and skips the log when the first, visible and total counts are
     * all zero.
     */
    private AbsListView.OnScrollListener footerViewListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int first, int visible, int all) {
            if (first == 0 && visible == 0 && all == 0){

            }else {
                DataLog.debug("firstVisibleItem:" + first + " visibleItemCount:" + visible + " totalItemCount:" + all);
            }
        }
    };
    /**
     * The button becomes INVISIBLE rather than GONE, so it keeps its space while the progress bar
     * shows.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            moreProgressBar.setVisibility(View.VISIBLE);
            loadMoreButton.setVisibility(View.INVISIBLE);
            if (mLoadMoreClickListener != null){
                mLoadMoreClickListener.onClick(v);
            }
        }
    };
    private void init() {
        View view = View.inflate(getContext(), R.layout.site_manager_gridview_footer, null);
        mGridView = (GridView) view.findViewById(R.id.gridViewCenter);
        mGridView.setOnScrollListener(footerViewListener);
        loadMoreLayout = view.findViewById(R.id.footer_load_more_view);
        loadMoreButton = (Button) loadMoreLayout.findViewById(R.id.load_more_button);
        moreProgressBar = (ProgressBar) loadMoreLayout.findViewById(R.id.load_more_progressbar);
        loadMoreButton.setOnClickListener(clickListener);
        addView(view,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        mGridView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemclick) {
        mGridView.setOnItemClickListener(itemclick);
    }

    public void setNumColumns(int columns) {
        mGridView.setNumColumns(columns);
    }

    public GridView getGridView(){
        return mGridView;
    }

    /**
     * The progress bar goes GONE and the button comes back in both cases. When hasMore is false
     * the footer itself is hidden, and nothing in this class makes it visible again.
     */
    public void loadComplete(boolean hasMore) {
        moreProgressBar.setVisibility(View.GONE);
        loadMoreButton.setVisibility(View.VISIBLE);
        if (!hasMore){
            loadMoreLayout.setVisibility(View.GONE);
        }
    }

    public void setLoadMoreClickListener(OnClickListener listener) {
        mLoadMoreClickListener = listener;
    }
}
