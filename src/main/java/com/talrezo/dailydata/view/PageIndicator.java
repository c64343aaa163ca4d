/*
 * The contract for an indicator bound to a ViewPager: it listens for page changes itself, can
 * forward them to another listener, and can be bound with or without a starting page.
 */
package com.talrezo.dailydata.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

	void setCurrentItem(int item);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	void notifyDataSetChanged();

	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

}
