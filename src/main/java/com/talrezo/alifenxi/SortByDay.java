/*
 * Orders FenxiEvent objects by reversing String.compareTo on their names, so "b" sorts before "a";
 * other types fail the cast.
 */
package com.talrezo.alifenxi;

import java.util.Comparator;

// 按事件名称降序排序
class SortByDay implements Comparator {

	public int compare(Object o1, Object o2) {
		FenxiEvent s1 = (FenxiEvent) o1;
		FenxiEvent s2 = (FenxiEvent) o2;
		if (s1.getEnentName().compareTo(s2.getEnentName()) < 0) {
			return 1;
		} else if (s1.getEnentName().compareTo(s2.getEnentName()) > 0) {
			return -1;

		}
		return 0;
	}
}
