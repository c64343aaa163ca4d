/*
 * mSelected picks the item at the middle and mMoveLen shifts the whole wheel while a finger drags;
 * onDraw places item i (i - mSelected) rows from the centre plus that shift. On release the drag
 * length, or for a tap the finger's height, becomes a whole number of rows, the index is clamped
 * to the list and mMoveLen returns to 0.
 */
package com.talrezo.dailydata.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of text items. The selected item is drawn larger and darker in the middle, its
 * neighbours above and below it. Dragging moves the wheel one item per row height; a tap on a
 * neighbour selects it. Either way the listener gets the selected text when the finger lifts.
 */
public class PickerView extends View {

	/** Rows shown in the view's height: the selected one and two on each side. */
	private static final int VISIBLE_ROWS = 5;

	public interface onSelectListener {
		void onSelect(String text);
	}

	private List<String> mDataList = new ArrayList<String>();
	private int mSelected;
	private onSelectListener mSelectListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * A release closer than this to the down point counts as a tap.
	 */
	private final int mTouchSlop;
	private float mDownY;
	/** Distance of the current drag, drawn as an offset of the whole wheel. */
	private float mMoveLen;

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Sets the items and selects the middle one.
	 */
	public void setData(List<String> datas) {
		mDataList = datas;
		// e.g. 5 items select index 2, and 4 items also index 2.
		mSelected = datas.size() / 2;
		invalidate();
	}

	public void setSelected(int index) {
		mSelected = index;
		invalidate();
	}

	public void setOnSelectListener(onSelectListener listener) {
		mSelectListener = listener;
	}

	private float rowHeight() {
		return getHeight() / (float) VISIBLE_ROWS;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float rowH = rowHeight();
		float centerY = getHeight() / 2f + mMoveLen;
		float x = getWidth() / 2f;
		for (int i = 0; i < mDataList.size(); i++) {
			int distance = Math.abs(i - mSelected);
			if (i == mSelected) {
				mPaint.setTextSize(rowH * 0.6f);
				mPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
			} else {
				mPaint.setTextSize(rowH * 0.45f);
				// Direct neighbours are drawn more opaque than items further out.
				mPaint.setColor(Color.argb(distance == 1 ? 0xb0 : 0x60, 0x99, 0x99, 0x99));
			}
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// Subtracting half of ascent plus descent centres the text on its row; items beyond
			// the edges are drawn outside the view and do not show.
			float baseline = centerY + (i - mSelected) * rowH - (fm.ascent + fm.descent) / 2;
			canvas.drawText(mDataList.get(i), x, baseline, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mMoveLen = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			mMoveLen = event.getY() - mDownY;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			float rowH = rowHeight();
			mMoveLen = event.getY() - mDownY;
			int index;
			// e.g. with a 200-pixel height (40-pixel rows) a tap at y 180 is 2 rows below centre
			// and selects mSelected + 2, while a 90-pixel drag down rounds 2.25 to 2 and selects
			// mSelected - 2.
			if (Math.abs(mMoveLen) < mTouchSlop) {
				// A tap: the row under the finger.
				index = mSelected + Math.round((event.getY() - getHeight() / 2f) / rowH);
			} else {
				// A drag down brings earlier items to the middle, a drag up later ones.
				index = mSelected - Math.round(mMoveLen / rowH);
			}
			mMoveLen = 0;
			// An empty list keeps its selection and fires no callback.
			if (mDataList.size() > 0) {
				mSelected = Math.max(0, Math.min(mDataList.size() - 1, index));
				if (mSelectListener != null) {
					mSelectListener.onSelect(mDataList.get(mSelected));
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			mMoveLen = 0;
			invalidate();
			break;
		}
		return true;
	}
}
