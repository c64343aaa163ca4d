// Stand-in for the spline line chart view of the XCL-Charts library (com.demo.xclcharts), which
// can't be had: a small View that draws the same data as a plain line chart.
package com.demo.xclcharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talrezo.alifenxi.FenxiEvent;

import java.util.ArrayList;

/**
 * Line chart of one metric of a list of events: x is the list order labelled with the event
 * names, y the metric chosen by type (0 occurrences, 1 people, 2 average per person).
 */
public class SplineChart03View extends View {

	private final ArrayList<String> mLabels = new ArrayList<String>();
	private final ArrayList<Double> mValues = new ArrayList<Double>();
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SplineChart03View(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLinePaint.setColor(Color.rgb(0x33, 0x99, 0xff));
		mLinePaint.setStrokeWidth(3);
		mAxisPaint.setColor(Color.LTGRAY);
		mTextPaint.setColor(Color.GRAY);
		mTextPaint.setTextSize(20);
	}

	public void chartDataSet(ArrayList<FenxiEvent> list, int type) {
		mLabels.clear();
		mValues.clear();
		for (FenxiEvent event : list) {
			String value = type == 0 ? event.getGeneral() : type == 1 ? event.getUnique() : event.getAverage();
			mLabels.add(event.getEnentName());
			mValues.add(parse(value));
		}
		invalidate();
	}

	private static double parse(String value) {
		try {
			return Double.parseDouble(value);
		} catch (RuntimeException e) {
			// null or not a number: drawn as 0
			return 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = mValues.size();
		if (n == 0) {
			return;
		}
		double max = 0;
		for (double v : mValues) {
			max = Math.max(max, v);
		}
		if (max == 0) {
			max = 1;
		}
		float textH = mTextPaint.getTextSize();
		float left = mTextPaint.measureText(format(max)) + 10;
		float right = getWidth() - 20;
		float top = textH;
		float bottom = getHeight() - textH * 2;
		canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
		canvas.drawLine(left, top, left, bottom, mAxisPaint);
		mTextPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(format(max), left - 5, top + textH / 2, mTextPaint);
		canvas.drawText("0", left - 5, bottom, mTextPaint);

		float stepX = n > 1 ? (right - left) / (n - 1) : 0;
		// Labels are thinned out so they do not overlap: at most one per 80 pixels.
		int labelEvery = Math.max(1, (int) Math.ceil(n * 80f / Math.max(1, right - left)));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		float prevX = 0, prevY = 0;
		for (int i = 0; i < n; i++) {
			float x = n > 1 ? left + i * stepX : (left + right) / 2;
			float y = (float) (bottom - (bottom - top) * mValues.get(i) / max);
			if (i > 0) {
				canvas.drawLine(prevX, prevY, x, y, mLinePaint);
			}
			canvas.drawCircle(x, y, 4, mLinePaint);
			if (i % labelEvery == 0 && mLabels.get(i) != null) {
				canvas.drawText(mLabels.get(i), x, bottom + textH * 1.5f, mTextPaint);
			}
			prevX = x;
			prevY = y;
		}
	}

	private static String format(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.2f", v);
	}
}
