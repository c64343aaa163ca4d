package com.talrezo.dailydata.view;

/**
 * Adapter that gives an icon resource for each page. getCount bounds the valid index values.
 */
public interface IconPagerAdapter
{
	/**
	 * Get icon representing the page at {@code index} in the adapter.
	 */
	int getIconResId(int index);
	
	int getCount();
}
