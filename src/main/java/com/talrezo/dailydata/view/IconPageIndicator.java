/*
 * setViewPager must come first: notifyDataSetChanged reads the pager's adapter, which must be an
 * IconPagerAdapter, and builds one icon child per page. mSelectedIndex is the only selection
 * state; setCurrentItem writes it, moves the pager and marks the matching child, and
 * onPageSelected goes through setCurrentItem before forwarding to the stored listener.
 */
package com.talrezo.dailydata.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Row of page icons, one ImageView per page of the bound pager, the icon of each taken from the
 * pager's adapter (an IconPagerAdapter). The current page's icon is the selected one.
 * setViewPager does not register this view on the pager: the pager keeps the listener its owner
 * set, and the owner passes page changes on through setCurrentItem or the listener methods.
 */
public class IconPageIndicator extends LinearLayout implements PageIndicator {

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mSelectedIndex;

	public IconPageIndicator(Context context) {
		this(context, null);
	}

	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	/**
	 * Rebuilds the icons from the pager's adapter, keeping the selection when the page still
	 * exists.
	 */
	@Override
	public void notifyDataSetChanged() {
		removeAllViews();
		IconPagerAdapter adapter = (IconPagerAdapter) mViewPager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			ImageView icon = new ImageView(getContext());
			icon.setImageResource(adapter.getIconResId(i));
			// Padding is in pixels, 4 on each side.
			icon.setPadding(4, 0, 4, 0);
			addView(icon);
		}
		// Clamp to the new last page; with no pages this gives -1 and no child is marked.
		if (mSelectedIndex >= count) {
			mSelectedIndex = count - 1;
		}
		updateSelection();
		requestLayout();
	}

	@Override
	public void setCurrentItem(int item) {
		mSelectedIndex = item;
		if (mViewPager != null) {
			// The pager is moved only once one is bound; before that only the index and children
			// change.
			mViewPager.setCurrentItem(item);
		}
		updateSelection();
	}

	private void updateSelection() {
		for (int i = 0; i < getChildCount(); i++) {
			// setSelected lets a state list drawable on the icon show the selected look.
			getChildAt(i).setSelected(i == mSelectedIndex);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Scroll and scroll state events are only forwarded; they never change the selection.
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
