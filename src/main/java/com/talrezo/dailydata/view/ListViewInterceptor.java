/*
 * A drag starts in onInterceptTouchEvent, which records the row in mDragPos and takes over the
 * gesture; onTouchEvent then scrolls near the edges on moves and resolves the drop on release.
 * While mDragPos is INVALID_POSITION plain ListView handling runs, and no drag can start until
 * setDropListener has been called.
 */
package com.talrezo.dailydata.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be moved by dragging their grabber view. A touch that goes down on a
 * visible grabber drags that row; on release over another row the drop listener is asked
 * isMove(from) and, when it agrees, gets drop(from, to). Touches elsewhere scroll and click as in
 * a plain ListView.
 */
public class ListViewInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);

		boolean isMove(int from);
	}

	private DropListener mDropListener;
	private int mGrabberId;
	private int mItemHeightNormal;
	private int mItemWidth;
	/** Position of the row being dragged, or INVALID_POSITION when no drag is on. */
	private int mDragPos = INVALID_POSITION;
	private final Rect mTempRect = new Rect();

	public ListViewInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener, int grabberViewId) {
		mDropListener = listener;
		mGrabberId = grabberViewId;
	}

	/**
	 * Row height and width as measured by the owner. The height sets the edge band where a drag
	 * scrolls the list; the middle of the width is where the drop row is looked up.
	 */
	public void setItemHeightNormal(int height, int width) {
		mItemHeightNormal = height;
		mItemWidth = width;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				// pointToPosition gives an adapter position; subtracting the first visible
				// position turns it into a child index.
				View row = getChildAt(pos - getFirstVisiblePosition());
				View grabber = row.findViewById(mGrabberId);
				if (grabber != null && grabber.getVisibility() == View.VISIBLE) {
					grabber.getDrawingRect(mTempRect);
					// The grabber's rect is in its own coordinates; this moves it into the list's,
					// where x and y are.
					offsetDescendantRectToMyCoords(grabber, mTempRect);
					if (mTempRect.contains(x, y)) {
						mDragPos = pos;
						// Returning true sends the rest of the gesture to this list's onTouchEvent
						// instead of to the row.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Near the top or bottom edge the list scrolls so rows out of sight can be reached.
			int y = (int) ev.getY();
			// The band is half a row tall; e.g. with 80-pixel rows a move within 40 pixels of an
			// edge scrolls 20 pixels over 50 ms.
			if (y < mItemHeightNormal / 2) {
				smoothScrollBy(-mItemHeightNormal / 4, 50);
			} else if (y > getHeight() - mItemHeightNormal / 2) {
				smoothScrollBy(mItemHeightNormal / 4, 50);
			}
			break;
		case MotionEvent.ACTION_UP:
			int from = mDragPos;
			// Cleared before the listener runs, so the drag is over whatever drop does.
			mDragPos = INVALID_POSITION;
			int to = dropPosition((int) ev.getY());
			// isMove is asked only for a real move onto another row.
			if (to != INVALID_POSITION && to != from && mDropListener.isMove(from)) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragPos = INVALID_POSITION;
			break;
		}
		return true;
	}

	/**
	 * Row under y. Above the first row gives the first visible row, below the last row gives the
	 * last one.
	 */
	private int dropPosition(int y) {
		// Looking up at the middle of the row width keeps x inside the rows; before
		// setItemHeightNormal the list's own width is used.
		int x = mItemWidth > 0 ? mItemWidth / 2 : getWidth() / 2;
		int pos = pointToPosition(x, y);
		if (pos == INVALID_POSITION && getChildCount() > 0) {
			if (y < getChildAt(0).getTop()) {
				pos = getFirstVisiblePosition();
			} else if (y >= getChildAt(getChildCount() - 1).getBottom()) {
				pos = getLastVisiblePosition();
			} else {
				// In a divider: take the row below it.
				pos = pointToPosition(x, y + getDividerHeight());
			}
		}
		return pos;
	}
}
