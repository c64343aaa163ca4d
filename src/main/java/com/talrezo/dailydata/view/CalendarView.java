/*
 * State is the first day of the shown month plus an optional selected day. Drawing and touch both
 * map between days and grid cells with cell = offset + day - 1, where offset counts blank cells
 * before day 1 and row 0 holds the week names. Month steps redraw and leave the selection alone,
 * so it shows again only when its month returns.
 */
package com.talrezo.dailydata.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Month grid: a row of week day names (Sunday first) over up to six weeks of the shown month.
 * It starts on the current month; clickLeftMonth and clickRightMonth step back and forward. A tap
 * on a day marks it and passes that day (at midnight) to the item click listener.
 */
public class CalendarView extends View {

	private static final String[] WEEK_NAMES = { "日", "一", "二", "三", "四", "五", "六" };
	/** One row of week names plus six rows of days. */
	private static final int ROWS = 7;

	public interface OnItemClickListener {
		void OnItemClick(Date date);
	}

	/** First day of the shown month. */
	private final Calendar mMonth = Calendar.getInstance();
	/** The tapped day, or null before the first tap. */
	private Calendar mSelected;
	private OnItemClickListener mListener;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mSelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keeping mMonth on day 1 at midnight means stepping by a month never clamps the day, and
		// a selected day cloned from it is at midnight too.
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		clearTime(mMonth);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mSelPaint.setColor(Color.rgb(0x33, 0x99, 0xff));
	}

	private static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * The shown month as "yyyy-MM".
	 */
	public String getYearAndmonth() {
		// Calendar.MONTH counts from 0, hence the + 1.
		return String.format(Locale.US, "%04d-%02d", mMonth.get(Calendar.YEAR), mMonth.get(Calendar.MONTH) + 1);
	}

	public String clickLeftMonth() {
		mMonth.add(Calendar.MONTH, -1);
		invalidate();
		return getYearAndmonth();
	}

	public String clickRightMonth() {
		mMonth.add(Calendar.MONTH, 1);
		invalidate();
		return getYearAndmonth();
	}

	/** Grid cells before day 1: 0 when the month starts on a Sunday. */
	private int firstDayOffset() {
		// With mMonth on day 1 this is the week day of the 1st: SUNDAY is 1, so a month starting
		// on a Wednesday (4) gets 3 blank cells.
		return mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : width * ROWS / 7;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellW = getWidth() / 7f;
		float cellH = getHeight() / (float) ROWS;
		mTextPaint.setTextSize(cellH * 0.4f);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		float textOffset = -(fm.ascent + fm.descent) / 2;

		mTextPaint.setColor(Color.GRAY);
		for (int col = 0; col < 7; col++) {
			canvas.drawText(WEEK_NAMES[col], (col + 0.5f) * cellW, cellH / 2 + textOffset, mTextPaint);
		}

		Calendar today = Calendar.getInstance();
		int offset = firstDayOffset();
		int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			int cell = offset + day - 1;
			float cx = (cell % 7 + 0.5f) * cellW;
			// Row 0 is the week names, so day rows start 1.5 cell heights down; e.g. offset 3 and
			// day 10 give cell 12, column 5, centre 2.5 cells down. The last cell is at most 6 +
			// 31 - 1 = 36, which stays within six day rows.
			float cy = (cell / 7 + 1.5f) * cellH;
			// The selection takes priority over the today colour when both fall on the same day.
			boolean selected = isShownDay(mSelected, day);
			if (selected) {
				canvas.drawCircle(cx, cy, Math.min(cellW, cellH) * 0.45f, mSelPaint);
				mTextPaint.setColor(Color.WHITE);
			} else if (isShownDay(today, day)) {
				mTextPaint.setColor(Color.rgb(0x33, 0x99, 0xff));
			} else {
				mTextPaint.setColor(Color.BLACK);
			}
			canvas.drawText(String.valueOf(day), cx, cy + textOffset, mTextPaint);
		}
	}

	/** Whether c is the given day of the shown month. */
	private boolean isShownDay(Calendar c, int day) {
		return c != null && c.get(Calendar.YEAR) == mMonth.get(Calendar.YEAR)
				&& c.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH) && c.get(Calendar.DAY_OF_MONTH) == day;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int col = (int) (event.getX() / (getWidth() / 7f));
			// The inverse of onDraw's mapping, one row taken off for the week names; e.g. a tap in
			// the second row of days, column 5, with offset 3 gives 1 * 7 + 5 - 3 + 1 = 10.
			int row = (int) (event.getY() / (getHeight() / (float) ROWS)) - 1;
			int day = row * 7 + col - firstDayOffset() + 1;
			// Taps on the week names, on blank cells before day 1 or after the last day, or beyond
			// the width are ignored.
			if (row >= 0 && col >= 0 && col < 7 && day >= 1 && day <= mMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				mSelected = (Calendar) mMonth.clone();
				mSelected.set(Calendar.DAY_OF_MONTH, day);
				invalidate();
				if (mListener != null) {
					mListener.OnItemClick(mSelected.getTime());
				}
			}
		}
		// Consuming every event, ACTION_DOWN included, is what lets the view receive the later
		// ACTION_UP.
		return true;
	}
}
